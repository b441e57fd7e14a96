package ink.kuke.chat.feature.feed

/** Returns no value for any item. */
object NullItemKey : (Any?) -> Any? {

    /**
     * Every item, null included, maps to null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
