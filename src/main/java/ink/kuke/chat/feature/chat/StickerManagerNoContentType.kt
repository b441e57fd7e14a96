package ink.kuke.chat.feature.chat

/** Default content type of the grid items: none. */
internal object StickerManagerNoContentType : Function1<@JvmSuppressWildcards Any?, @JvmSuppressWildcards Nothing?> {
    /**
     * Returning null for every item puts all items in one default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
