/*
 * Bundles everything the submit step needs into a no-argument callback, so a button can trigger it
 * without holding the form's state. All fourteen constructor values are captured and passed on
 * unchanged on each call.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope

internal class SubmitAction(
    private val focusManager: FocusManager,
    private val scene: BlockScene,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val register: MutableState<Boolean>,
    private val confirm: MutableState<String>,
    private val error: MutableState<String?>,
    private val errorField: MutableState<FieldId?>,
    private val requesters: Map<FieldId, FocusRequester>,
    private val graph: AppGraph,
    private val nickname: MutableState<String>,
    private val onSignedIn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The arguments go to submit by position, in the same order as the constructor. Several
        // share the MutableState<String> type, so swapping two of them would still compile.
        submit(
            focusManager, scene, scope, busy, username, password, register,
            confirm, error, errorField, requesters, graph, nickname, onSignedIn,
        )
    }
}
