/*
 * Saves the group title: the click hides the title dialog, then hands saveTitle to act with the
 * busy and message states, and saveTitle stores the returned member and a status message.
 */
package ink.kuke.chat.feature.user

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.ui.theme.KcColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SaveTitleButton(
    scope: CoroutineScope,
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    showTitle: MutableState<Boolean>,
    titleText: MutableState<String>,
    member: MutableState<GroupMember?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    colors: KcColors,
) {
    val onClick = remember(scope, api, conversationId, userId) {
        {
            showTitle.value = false
            // saveTitle reads titleText when it runs and asserts conversationId with !!, so that
            // ID must not be null here.
            act(scope, busy, message) { api.saveTitle(conversationId, userId, titleText, member, message) }
        }
    }
    TextButton(onClick = onClick) { SaveTitleLabel(colors) }
}
