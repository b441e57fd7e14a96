/*
 * Adapts a per-emoji span function to the index-based form the lazy grid calls, looking up each
 * emoji in the captured list.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GroupEmojiSpan(
    private val span: (LazyGridItemSpanScope, GroupEmoji) -> GridItemSpan,
    private val items: List<GroupEmoji>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
