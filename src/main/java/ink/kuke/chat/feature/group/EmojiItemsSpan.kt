/*
 * Turns a per-emoji grid span function into the form a lazy grid calls with an index, looking up
 * each index in the captured list.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EmojiItemsSpan(
    private val span: (LazyGridItemSpanScope, GroupEmoji) -> GridItemSpan,
    private val items: List<GroupEmoji>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return span(scope, items[index])
    }
}
