package ink.kuke.chat.feature.group

/**
 * Gives null for every item, whatever its type or value.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
