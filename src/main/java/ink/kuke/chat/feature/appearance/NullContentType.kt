package ink.kuke.chat.feature.appearance

/** Default per-item content type for LazyListScope items(): always null. */
object NullContentType : ((Any?) -> Any?) {
    /**
     * Ignores the item, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
