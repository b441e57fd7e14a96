package ink.kuke.chat.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope

/**
 * A () -> Unit wrapper around submit. The state holders are captured once, and their contents are
 * read on every invocation.
 */
internal class SubmitAction3(
    private val focusManager: FocusManager,
    private val scene: BlockScene,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val register: MutableState<Boolean>,
    private val confirm: MutableState<String>,
    private val error: MutableState<String>,
    private val errorField: MutableState<FieldId?>,
    private val requesters: Map<FieldId, FocusRequester>,
    private val graph: AppGraph,
    private val nickname: MutableState<String>,
    private val onSignedIn: () -> Unit,
) : () -> Unit {
    /**
     * Forwards every holder unchanged, so repeated calls see the latest username, password and
     * busy values.
     */
    override fun invoke() {
        submit(
            focusManager, scene, scope, busy, username, password, register,
            confirm, error, errorField, requesters, graph, nickname, onSignedIn,
        )
    }
}
