/*
 * Renders a fixed text label in the theme's danger color; as a RowScope extension it can only be
 * called inside a Row.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors

internal class BoardCommentDeleteLabel(
    private val colors: KcColors,
) {
    @Composable
    fun RowScope.DeleteText() {
        Text("删除", color = colors.danger)
    }
}
