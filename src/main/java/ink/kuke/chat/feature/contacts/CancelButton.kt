/*
 * Draws the cancel action's muted text; tapping it resets the shared join-request state to null.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.theme.KcColors

// Cancel button inside the join-request dialog.
@Composable
private fun CancelButton(
    answerFor: MutableState<GroupInfo?>,
    colors: KcColors,
) {
    // Null is the only value written, so any composable reading answerFor recomposes with no group
    // selected.
    TextButton(onClick = { answerFor.value = null }) {
        Text("取消", color = colors.muted)
    }
}
