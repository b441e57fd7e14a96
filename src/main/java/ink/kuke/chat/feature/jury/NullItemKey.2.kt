package ink.kuke.chat.feature.jury

/**
 * Returns null for every argument, whatever is passed in.
 */
private data object NullItemKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
