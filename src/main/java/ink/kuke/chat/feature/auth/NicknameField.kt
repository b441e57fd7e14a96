/*
 * Renders the optional nickname input of the sign-in and register form. The class only holds
 * references to state owned by its caller: the nickname text, the focused field, the error message
 * and its field, and the per-field focus and scroll requesters.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal class NicknameField(
    private val nickname: MutableState<String>,
    private val focused: MutableState<FieldId?>,
    private val error: MutableState<String?>,
    private val errorField: MutableState<FieldId?>,
    private val requesters: Map<FieldId, FocusRequester>,
    private val bring: Map<FieldId, BringIntoViewRequester>,
) {
    /**
     * Every read and write goes through the shared MutableState objects, so changes made here are
     * seen by every other holder of the same state.
     */
    @Composable
    operator fun invoke() {
        // Each edit stores the new text and then calls edited with the error state. Both
        // requesters are looked up under FieldId.Nick, and getValue throws if either map lacks
        // that key.
        AuthField(
            label = "昵称",
            value = nickname.value,
            onValueChange = { nickname.value = it; edited(error, errorField) },
            placeholder = "显示给别人看的名字",
            leadingIcon = AuthIcons.smile,
            trailing = "选填",
            focusRequester = requesters.getValue(FieldId.Nick),
            onFocusChange = focusOf(focused, FieldId.Nick),
            modifier = Modifier
                .padding(top = 14.dp)
                .bringIntoViewRequester(bring.getValue(FieldId.Nick)),
        )
    }
}
