/*
 * Confirms a custom mute: the click parses the typed minutes, closes both mute dialogs, and runs
 * muteMinutes through act with the busy and message states only for a positive number.
 */
package ink.kuke.chat.feature.user

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.ui.theme.KcColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CustomMuteConfirmButton(
    scope: CoroutineScope,
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    customMinutes: MutableState<String>,
    showCustomMute: MutableState<Boolean>,
    showMute: MutableState<Boolean>,
    member: MutableState<GroupMember?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    colors: KcColors,
) {
    // The keys cover only plain arguments; state values are read when the click happens.
    val onClick = remember(scope, api, conversationId, userId) {
        {
            val minutes = customMinutes.value.toLongOrNull()
            showCustomMute.value = false
            showMute.value = false
            // Both dialogs are already closed, so "", "0" or "abc" just dismiss them, while "030"
            // parses to 30 and is sent.
            if (minutes != null && minutes > 0) {
                act(scope, busy, message) { muteMinutes(api, conversationId, userId, minutes, member, message) }
            }
        }
    }
    TextButton(onClick = onClick) { ConfirmButtonLabel(colors) }
}
