/*
 * Renders one search result row per index and forwards a tap on that row to onJump with its
 * message.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.Message

class ChatSearchResultItem(
    private val items: List<Message>,
    private val onJump: (Message) -> Unit,
    private val query: MutableState<String>,
) {
    /**
     * The query is read through chatSearchPageQuery on each composition and trimmed, so leading
     * and trailing spaces never reach the row.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val m = items[index]
        val q = chatSearchPageQuery(query).trim()
        MessageResultRow(m, q, { onJump(m) })
    }
}
