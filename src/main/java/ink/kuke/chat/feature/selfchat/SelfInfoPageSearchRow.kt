/*
 * Renders a sheet row with the search icon that calls onSearch on tap to open chat-history search.
 */
package ink.kuke.chat.feature.selfchat

import androidx.compose.runtime.Composable
import ink.kuke.chat.feature.chat.SheetRow
import ink.kuke.chat.ui.icons.KcIcons

/** 「查找聊天记录」入口行。 */
@Composable
fun SelfInfoPageSearchRow(onSearch: () -> Unit) {
    SheetRow(
        label = "查找聊天记录",
        onClick = onSearch,
        icon = KcIcons.search,
    )
}
