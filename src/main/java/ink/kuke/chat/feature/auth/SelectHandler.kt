/*
 * Wraps the shared form state in a plain (Boolean) -> Unit callback, so it can be passed wherever
 * a selection lambda is expected.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class SelectHandler(
    private val register: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val errorField: MutableState<FieldId?>,
    private val focused: MutableState<FieldId?>,
    private val requesters: Map<FieldId, FocusRequester>,
) : (Boolean) -> Unit {
    /**
     * Each call passes the captured state and the chosen value on to select.
     */
    override fun invoke(selected: Boolean) {
        select(register, error, errorField, focused, requesters, selected)
    }
}
