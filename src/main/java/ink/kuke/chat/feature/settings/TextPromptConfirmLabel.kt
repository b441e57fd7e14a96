/*
 * Label for the confirm button, showing "提交中…" (submitting) while busy and confirmText otherwise.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ink.kuke.chat.ui.theme.KcColors

internal class TextPromptConfirmLabel(
	private val busy: Boolean,
	private val confirmText: String,
	private val length: Int,
	private val min: Int,
	private val colors: KcColors,
) {
	@Composable
	fun RowScope.Content() {
		Text(
			text = if (busy) "提交中…" else confirmText,
			color = if (length >= min && !busy) colors.accent else colors.subtle,
			fontWeight = FontWeight.W600,
		)
	}
}
