/*
 * Shows the placeholder text for an empty bot list, choosing the message from the shared tab and
 * search query states.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class BotsEmptyMessage(
    private val type: KcType,
    private val colors: KcColors,
    private val tab: MutableState<BotsTab>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            when {
                // The Mine tab is checked first, so a search query never changes the Mine message.
                tab.value == BotsTab.Mine -> "你还没有创建机器人，点右上角「+」创建一个"
                // A blank query falls through to the empty-square message, and the query is
                // trimmed before it is shown.
                query.value.isNotBlank() -> "没有找到「${query.value.trim()}」相关的机器人"
                else -> "广场里还没有机器人"
            },
            Modifier.padding(24.dp),
            colors.muted,
            style = type.secondary,
        )
    }
}
