/*
 * Renders a danger-styled sheet row with the trash icon that hands a tap to onClear to clear the
 * chat history.
 */
package ink.kuke.chat.feature.selfchat

import androidx.compose.runtime.Composable
import ink.kuke.chat.feature.chat.SheetRow
import ink.kuke.chat.ui.icons.KcIcons

@Composable
fun SelfInfoPageClearRow(onClear: () -> Unit) {
    SheetRow(
        label = "清空聊天记录",
        onClick = onClear,
        icon = KcIcons.trash,
        danger = true,
    )
}
