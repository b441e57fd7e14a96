/*
 * Body of the text prompt: a multi-line input that writes straight into the shared text state, a
 * counter line, and an optional error line. Length, bounds and error arrive as plain values from
 * the caller rather than being read here.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

private class TextPromptContent(
	private val hint: String,
	private val max: Int,
	private val length: Int,
	private val min: Int,
	private val note: String?,
	private val colors: KcColors,
	private val error: String?,
	private val text: MutableState<String>,
) {
	@Composable
	operator fun invoke() {
		Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			KcTextField(
				value = text.value,
				onChange = { text.value = it },
				hint = hint,
				minLines = 4,
				singleLine = false,
				maxLength = max,
			)
			// Renders like "12/500，至少 10 个字", with "。" and the note added only when note is
			// non-null.
			Text(
				"${length}/$max，至少 $min 个字${if (note == null) "" else "。$note"}",
				style = KcTheme.type.caption,
				color = colors.muted,
				modifier = Modifier.padding(top = 8.dp),
			)
			// Blank error strings count as no error, so the red line is hidden for them.
			if (!error.isNullOrBlank()) {
				Text(
					error,
					style = KcTheme.type.caption,
					color = colors.danger,
					modifier = Modifier.padding(top = 6.dp),
				)
			}
		}
	}
}
