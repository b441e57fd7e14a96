/*
 * Renders the confirm-password input of the sign-in/register form and connects it to MutableState
 * holders that the caller owns and shares with the other fields. Typing writes into confirm and
 * passes the error states to edited. Focus changes are reported through focusOf under
 * FieldId.Conf. The done action is a SubmitAction built from the same holders, so the input it
 * reads and the errors it sets are the ones the rest of the form sees.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.icons.KcIcons
import kotlinx.coroutines.CoroutineScope

/**
 * 确认密码输入框，完成时提交表单。
 */
internal class LoginConfirmField(
    val requesters: Map<FieldId, FocusRequester>,
    val bring: Map<FieldId, BringIntoViewRequester>,
    val username: MutableState<String>,
    val register: MutableState<Boolean>,
    val focusManager: FocusManager,
    val scene: BlockScene,
    val scope: CoroutineScope,
    val nickname: MutableState<String>,
    val graph: AppGraph,
    val onSignedIn: () -> Unit,
    val confirm: MutableState<String>,
    val errorField: MutableState<FieldId?>,
    val focused: MutableState<FieldId?>,
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val password: MutableState<String>,
) : @Composable () -> Unit {
    /**
     * Reads confirm.value and errorField.value, so the field recomposes when either changes. It
     * shows an error only while errorField is exactly FieldId.Conf.
     */
    @Composable
    override fun invoke() {
        // getValue throws if the maps lack FieldId.Conf. Every keystroke also passes error and
        // errorField to edited. This field is the last one, so its IME action submits.
        AuthField(
            "确认密码", confirm.value, { confirm.value = it;edited(error, errorField) }, "再输入一次",
            KcIcons.lock,
            Modifier.padding(top = 14.dp).bringIntoViewRequester(bring.getValue(FieldId.Conf)),
            isPassword = true,
            isLast = true,
            isError = errorField.value == FieldId.Conf,
            focusRequester = requesters.getValue(FieldId.Conf),
            onFocusChange = focusOf(focused, FieldId.Conf),
            onDone = remember(username, register, requesters, focusManager, scene, scope, nickname, graph, onSignedIn) {
                // The state holders themselves are passed, not their current values, so typing
                // never changes a remember key and the same action is kept across keystrokes. It
                // is rebuilt only when one of the listed keys changes, and busy, password,
                // confirm, error and errorField are not among those keys.
                SubmitAction(
                    focusManager, scene, scope, busy, username, password, register, confirm,
                    error, errorField, requesters, graph, nickname, onSignedIn,
                )
            },
        )
    }
}
