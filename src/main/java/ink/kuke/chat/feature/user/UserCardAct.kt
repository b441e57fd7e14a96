package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage

/** Runs an action for the card, surfacing failure as text rather than
 *  an exception, and releasing the working state. */
internal suspend fun userCardAct(
        block: suspend () -> Unit,
        message: MutableState<String?>,
        busy: MutableState<Boolean>,
) {
    // Failure is caught here rather than thrown, so the reset of busy below runs on success and
    // failure alike.
    runCatching { block() }.onFailure { message.value = it.userMessage() }
    busy.value = false
}
