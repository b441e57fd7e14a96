/*
 * Muted "取消" (cancel) label drawn inside the cancel button's row, coloured from the passed theme
 * colours.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors

internal class TextPromptCancelLabel(
	private val colors: KcColors,
) {
	@Composable
	fun RowScope.Content() {
		Text(text = "取消", color = colors.muted)
	}
}
