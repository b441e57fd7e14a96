/*
 * Shows a bot's last-updated date as body text, falling back to 未知 when dateText returns a blank
 * string.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun BotUpdatedLine(bot: Bot, type: KcType, colors: KcColors) {
    Text(dateText(bot.updatedAt).ifBlank { "未知" }, color = colors.text, style = type.body)
}
