/*
 * Captures every argument of confirmRemoveMember in an object that can be passed wherever a
 * no-argument callback is expected. Each invoke closes the confirmation and starts the removal
 * with the same captured values.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope

class UserCardSheetRemoveMemberAction(
    val confirmState: MutableState<Boolean>,
    val api: UserApi,
    val conversationId: Long?,
    val userId: Long,
    val graph: AppGraph,
    val onDismiss: () -> Unit,
    val scope: CoroutineScope,
    val busyState: MutableState<Boolean>,
    val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        confirmRemoveMember(confirmState, api, conversationId, userId, graph, onDismiss, scope, busyState, errorState)
    }
}
