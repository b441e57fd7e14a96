package ink.kuke.chat.feature.chat

/** LazyGrid key lambda: maps an index to the key of the item at that index. */
internal class StickerManagerItemKey(
    private val key: Function1<@JvmSuppressWildcards Any, @JvmSuppressWildcards Any>,
    private val items: List<FavoriteSticker>,
) : Function1<@JvmSuppressWildcards Int, @JvmSuppressWildcards Any?> {
    /**
     * The index i must be valid for items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
