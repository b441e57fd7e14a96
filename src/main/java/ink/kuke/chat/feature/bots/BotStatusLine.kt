/*
 * Renders one status label for a bot; disabled is checked first, so a disabled bot never shows as
 * online.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun BotStatusLine(bot: Bot, type: KcType, colors: KcColors) {
    Text(when { bot.disabled -> "已停用"; bot.online -> "在线"; else -> "离线" }, color = colors.text, style = type.body)
}
