/*
 * Renders a challenge's code in a bold monospace row beside a copy link, then a line giving its
 * validity in minutes. The link's label follows the shared copied state. A click writes the code
 * to the clipboard, sets the state true, and launches a coroutine on the supplied scope that sets
 * it false two seconds later.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ink.kuke.chat.ui.theme.KcColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shows the challenge code with a copy action, followed by how long it stays valid. */
internal class CcwChallengeContent(
    private val current: CcwChallenge,
    private val colors: KcColors,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reads current once, so the row, the click handler and the validity line all use the same
        // challenge.
        val it = current
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the code all the leftover width, which keeps the link at the row's
            // end.
            Text(
                text = it.code,
                color = colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f),
            )
            val copyLabel = if (copied.value) "已复制" else "复制"
            LinkText(
                text = copyLabel,
                onClick = {
                    clipboard.setText(AnnotatedString(it.code))
                    copied.value = true
                    // Reset the "copied" label after two seconds.
                    scope.launch {
                        // Each click starts its own timer, and earlier timers are not cancelled.
                        delay(2_000)
                        copied.value = false
                    }
                },
            )
        }
        Text(
            text = "${it.expiresIn / 60} 分钟内有效",
            color = colors.subtle,
            fontSize = 12.sp,
        )
    }
}
