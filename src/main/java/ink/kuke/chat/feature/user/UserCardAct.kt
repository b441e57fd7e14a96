package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/** Starts one card action in [scope] unless another is running; [userCardAct] reports its failure
 *  in [message] and releases [busy]. */
internal fun act(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        message: MutableState<String?>,
        block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    message.value = null
    scope.launch { userCardAct(block, message, busy) }
}
