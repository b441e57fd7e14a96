/*
 * Sends the current draft through the view model, and only when send returns true clears the draft
 * and calls onCompose with false.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.runtime.MutableState

internal suspend fun sendBottomActionsMessage(
    model: TeamupProfileViewModel,
    textState: MutableState<String>,
    onCompose: (Boolean) -> Unit,
) {
    val text = textState.value
    if (model.send(text)) {
        textState.value = ""
        onCompose(false)
    }
}
