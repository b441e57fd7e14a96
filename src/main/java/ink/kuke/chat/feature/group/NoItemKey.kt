package ink.kuke.chat.feature.group

/** Yields no value for any item. */
object NoItemKey : (Any?) -> Any? {
    /**
     * Accepts any item, including null, so it fits any key slot.
     */
    override fun invoke(item: Any?): Any? = null
}
