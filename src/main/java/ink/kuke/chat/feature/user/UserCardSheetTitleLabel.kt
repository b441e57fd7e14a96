/*
 * Shows a fixed heading text in the theme's text color and title style.
 */
package ink.kuke.chat.feature.user

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun UserCardSheetTitleLabel(
    type: KcType,
    colors: KcColors
) {
    Text("群头衔", color = colors.text, style = type.title)
}
