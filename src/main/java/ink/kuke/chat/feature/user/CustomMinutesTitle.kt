/*
 * Shows the custom mute dialog's title in the text colour and the theme's title style.
 */
package ink.kuke.chat.feature.user

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun CustomMinutesTitle(type: KcType, colors: KcColors) {
    Text("自定义禁言时长", color = colors.text, style = type.title)
}
