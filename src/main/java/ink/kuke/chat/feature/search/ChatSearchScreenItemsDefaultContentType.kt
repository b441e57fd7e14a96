package ink.kuke.chat.feature.search

/**
 * Default content type of the result rows: none.
 */
internal object ChatSearchScreenItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        // The item is ignored, so every row gets the same null.
        return null
    }
}
