/*
 * Renders one of four views from three caller-owned states. Retry only increments attemptState, so
 * its owner must watch that counter and refresh the items or the error.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ink.kuke.chat.core.model.Message

/**
 * 只读消息浏览页内容：出错时可重试，加载中与空态各显示提示，否则逐条列出消息，
 * 每条用 [SnapshotMessageRow] 显示，点按时交给 onJump。
 */
internal class MessageBrowseContent(
    private val emptyText: String,
    private val actions: ReadOnlyActions,
    private val onJump: (Message) -> Unit,
    private val itemsState: MutableState<List<Message>?>,
    private val errorState: MutableState<String?>,
    private val attemptState: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val items = itemsState.value
        val error = errorState.value
        // Remembered without keys, so one retry lambda survives recompositions. It reads
        // attemptState at the moment it is called.
        val reload: () -> Unit =
            remember {
                {
                    attemptState.value = attemptState.value + 1
                }
            }
        when {
            error != null -> StateText("$error", danger = true, onRetry = reload)
            items == null -> StateText("加载中…")
            items.isEmpty() -> StateText(emptyText)
            else ->
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        items,
                        key = { it.id },
                    ) { m ->
                        val jump = remember(onJump, m) { { onJump(m) } }
                        SnapshotMessageRow(m, actions, onClick = jump)
                    }
                }
        }
    }
}
