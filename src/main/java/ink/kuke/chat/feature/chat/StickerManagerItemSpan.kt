package ink.kuke.chat.feature.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** LazyGrid span lambda: maps an index to the span of the item at that index. */
internal class StickerManagerItemSpan(
    private val span: Function2<@JvmSuppressWildcards LazyGridItemSpanScope, @JvmSuppressWildcards Any, @JvmSuppressWildcards GridItemSpan>,
    private val items: List<FavoriteSticker>,
) : Function2<@JvmSuppressWildcards LazyGridItemSpanScope, @JvmSuppressWildcards Int, @JvmSuppressWildcards GridItemSpan> {
    /**
     * Items are looked up by position, so this list must match the one the grid counts. An index
     * out of range throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, items[i])
}
