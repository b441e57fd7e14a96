package ink.kuke.chat.feature.contacts

// Default content type for lazy list items: always null.
object NullContentType : (Any?) -> Any? {
    /**
     * Every item reports the same type, so any item's layout can be reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
