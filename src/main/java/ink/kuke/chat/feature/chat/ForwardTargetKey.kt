package ink.kuke.chat.feature.chat

class ForwardTargetKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * p1 must index into items; anything outside throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
