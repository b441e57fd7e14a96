/*
 * Save label in the accent colour at weight W600; the RowScope receiver ties it to row content
 * such as TextButton's.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ink.kuke.chat.ui.theme.KcColors

@Composable
internal fun RowScope.SaveTitleLabel(colors: KcColors) {
    Text("保存", color = colors.accent, fontWeight = FontWeight.W600)
}
