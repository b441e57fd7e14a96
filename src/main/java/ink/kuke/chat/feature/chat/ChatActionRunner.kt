package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.net.userMessage
import kotlin.coroutines.cancellation.CancellationException

internal class ChatActionRunner(
    private val block: suspend () -> Unit,
    private val controller: ChatController,
) {
    /**
     * Any failure from the block, other than cancellation, ends up as the controller's user-facing
     * error.
     */
    suspend fun run() {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            controller.error.value = userMessage(e)
        }
    }
}
