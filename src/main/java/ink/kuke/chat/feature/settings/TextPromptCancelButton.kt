/*
 * Dismiss button for the text prompt, disabled while busy so the dialog cannot be closed
 * mid-request; its label comes from TextPromptCancelLabel.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors

private class TextPromptCancelButton(
	private val busy: Boolean,
	private val onDismiss: () -> Unit,
	private val colors: KcColors,
) {
	@Composable
	operator fun invoke() {
		TextButton(onClick = onDismiss, enabled = !busy) {
			with(TextPromptCancelLabel(colors)) { Content() }
		}
	}
}
