/*
 * Lazy list item that renders a single status line, choosing between a loading, a no-match and a
 * no-chats message from the load flag, the conversation list and the search query.
 */
package ink.kuke.chat.feature.share

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.feature.groupplus.PlusInk
import ink.kuke.chat.ui.theme.KcType

internal class EmptyStateItem(
    private val query: String,
    private val type: KcType,
    private val ink: PlusInk,
    private val loaded: State<Boolean>,
    private val conversations: State<List<Conversation>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // Loading shows only while nothing is loaded and no conversations exist; otherwise a
        // non-empty query such as "ab" gives the no-match text.
        val s =
            if (!loaded.value && conversations.value.isEmpty()) {
                "正在加载…"
            } else if (query.isNotEmpty()) {
                "没有匹配的聊天"
            } else {
                "还没有聊天"
            }
        Text(
            text = s,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
            color = ink.faint,
            style = type.secondary
        )
    }
}
