/*
 * Renders a text button whose click closes the custom mute dialog by setting the shared flag to
 * false, and shows the cancel label.
 */
package ink.kuke.chat.feature.user

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.ui.theme.KcColors

@Composable
internal fun CancelMuteButton(showCustomMute: MutableState<Boolean>, colors: KcColors) {
    val onClick = remember { { showCustomMute.value = false } }
    TextButton(onClick = onClick) {
        CancelMuteLabel(colors)
    }
}
