/*
 * Shows the confirm text for a button row in the theme's accent colour at weight 600.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import ink.kuke.chat.ui.theme.KcColors

@Composable
internal fun RowScope.ConfirmButtonLabel(colors: KcColors) {
    Text("确定", color = colors.accent, fontWeight = FontWeight.W600)
}
