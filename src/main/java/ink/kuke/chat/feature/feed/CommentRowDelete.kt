/*
 * Renders a delete label in the theme's danger color as composable row content; the RowScope
 * argument is not used.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors

private class CommentRowDelete(private val colors: KcColors) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("删除", color = colors.danger)
    }
}
