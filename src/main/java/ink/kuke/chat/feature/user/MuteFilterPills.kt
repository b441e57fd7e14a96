/*
 * Lays out mute choices as pills in a flow row. Each of the four preset pills mutes the user at
 * once. A last pill opens a separate input for a custom minute count.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ink.kuke.chat.feature.contacts.FilterPill

import kotlinx.coroutines.CoroutineScope

@Composable
private fun FlowRowScope.MuteFilterPills(
    scope: CoroutineScope,
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    showMute: MutableState<Boolean>,
    member: MutableState<GroupMember?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    customMinutes: MutableState<String>,
    showCustomMute: MutableState<Boolean>,
) {
    // Durations are in minutes, so 720 is twelve hours and 1440 is one day.
    val options = listOf("10分钟" to 10L, "1小时" to 60L, "12小时" to 720L, "1天" to 1440L)
    options.forEach { (label, minutes) ->
        val onClick = remember(scope, api, conversationId, userId, minutes, label) {
            {
                // The chooser is hidden before the mute request is handed to act.
                showMute.value = false
                act(scope, busy, message) {
                    muteForDuration(api, conversationId, userId, minutes, label, member, message)
                }
            }
        }

        FilterPill(label, selected = false, onClick = onClick)
    }
    // With no keys, the first lambda is kept. It clears any earlier custom entry before the input
    // is shown.
    val onCustom = remember {
        {
            customMinutes.value = ""
            showCustomMute.value = true
        }
    }

    FilterPill("自定义", selected = false, onClick = onCustom)
}
