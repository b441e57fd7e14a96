/*
 * Submit button for the text prompt; it hands the current input to onSubmit.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.theme.KcColors

private class TextPromptConfirmButton(
	private val length: Int,
	private val min: Int,
	private val busy: Boolean,
	private val onSubmit: (String) -> Unit,
	private val text: MutableState<String>,
	private val confirmText: String,
	private val colors: KcColors,
) {
	@Composable
	operator fun invoke() {
		// Enabled only when not busy and the input has reached the minimum, e.g. with min 10, a
		// length of 9 keeps it disabled.
		val enabled = length >= min && !busy
		// The text is trimmed, so leading and trailing spaces never reach onSubmit.
		TextButton(onClick = { onSubmit(text.value.trim()) }, enabled = enabled) {
			with(TextPromptConfirmLabel(busy, confirmText, length, min, colors)) { Content() }
		}
	}
}
