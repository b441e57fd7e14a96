package ink.kuke.chat.feature.chat

class ForwardTargetContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Looks the item up by position first; p1 outside items throws.
     */
    override fun invoke(p1: Int): Any {
        return contentType(items[p1])
    }
}
