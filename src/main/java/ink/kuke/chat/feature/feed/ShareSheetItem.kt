/*
 * Renders one conversation row in a share sheet; tapping it shares optional text and an optional
 * card into that conversation. The sending and errorText states come from the caller and are
 * shared by every row. While any send is in flight, sending holds that conversation's ID. This
 * disables taps on all rows and shows a spinner only on the matching row. A successful send closes
 * the sheet, while a failure sets an error message and leaves the sheet open.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
private fun ShareSheetItem(
    item: Conversation,
    scope: CoroutineScope, text: String?, card: JsonObject?,
    graph: AppGraph, onDismiss: () -> Unit,
    sending: MutableState<Long?>, errorText: MutableState<String?>,
) {
    val color = KcTheme.colors
    val busy = sending.value != null
    Row(
        Modifier.fillMaxWidth()
            .tap(enabled = !busy, scale = 0.98f) {
                // Marks this row as the active send and clears any earlier error before the
                // coroutine starts.
                sending.value = item.id; errorText.value = null
                scope.launch {
                    // The text is sent before the card. If any call throws, the remaining steps
                    // are skipped and the failure branch sets the error message.
                    runCatching {
                        if (!text.isNullOrEmpty()) graph.chatRepository
                            .sendLocalText(item.id, text)
                        if (card != null) graph.chatRepository
                            .sendLocalCardRaw(item.id, card)
                    }.onSuccess { onDismiss() }
                        .onFailure { errorText.value = "分享失败，请稍后重试" }
                    // Reset after both success and failure, so the rows become tappable again.
                    sending.value = null
                }
            }
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the direct user's avatar when the conversation has none.
        Avatar(item.avatarUrl ?: item.directUser?.avatarUrl, item.name(), item.id, 40.dp)
        Text(
            item.name(), maxLines = 1, overflow = TextOverflow.Ellipsis,
            color = color.text, style = KcTheme.type.rowTitle,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
        )
        if (sending.value == item.id) CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = color.accent, strokeWidth = 2.dp,
        )
    }
}
