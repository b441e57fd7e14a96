package ink.kuke.chat.feature.feed

/**
 * LazyColumn `key` when none is given — always null.
 */
private object ShareSheetNullKey : (Any?) -> Any? {
    /**
     * A null key makes LazyColumn fall back to position-based item keys.
     */
    override fun invoke(item: Any?): Any? = null
}
