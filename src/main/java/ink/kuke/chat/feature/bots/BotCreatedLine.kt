/*
 * Shows a bot's creation date as body text, falling back to 未知 when dateText returns a blank
 * string.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun BotCreatedLine(bot: Bot, type: KcType, colors: KcColors) {
    Text(dateText(bot.createdAt).ifBlank { "未知" }, color = colors.text, style = type.body)
}
