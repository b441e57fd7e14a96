package ink.kuke.chat.feature.chat

class ForwardTargetContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Looks the item up by position first; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
