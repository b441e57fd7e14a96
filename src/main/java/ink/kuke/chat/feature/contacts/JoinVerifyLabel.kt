/*
 * Shows the join-request dialog's title in the theme's title style and text color.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
private fun JoinVerifyLabel(
    type: KcType,
    colors: KcColors,
) {
    Text(
        "入群验证",
        style = type.title,
        color = colors.text,
    )
}
