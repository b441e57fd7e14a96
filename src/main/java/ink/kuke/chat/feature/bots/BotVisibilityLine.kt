/*
 * Labels a bot 公开到广场 when isPublic is true and 私有 otherwise, using the theme's body style and text
 * color.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun BotVisibilityLine(bot: Bot, type: KcType, colors: KcColors) {
    Text(if (bot.isPublic) "公开到广场" else "私有", color = colors.text, style = type.body)
}
