package ink.kuke.chat.feature.group

/** 对任何行都返回 null。 */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, whatever its type or value, so every row yields the same null.
     */
    override fun invoke(p1: Any?): Any? = null
}
