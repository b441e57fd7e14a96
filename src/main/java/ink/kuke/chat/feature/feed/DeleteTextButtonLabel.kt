/*
 * Supplies a text button's RowScope content: a fixed label drawn in the danger color of the given
 * palette.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors

internal class DeleteTextButtonLabel(private val colors: KcColors) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    Text("删除", color = colors.danger)
  }
}
