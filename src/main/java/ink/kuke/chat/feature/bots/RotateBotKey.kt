/*
 * Rotates the bot's key through the API and stores the returned key in newKey for the caller to
 * display; any failure becomes a toast message instead.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage

internal class RotateBotKey(
    private val api: BotApi,
    private val current: Bot,
    private val newKey: MutableState<String?>,
    private val toast: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching { api.rotateKey(current.id) }
            .onSuccess { newKey.value = it }
            .onFailure { toast.value = it.userMessage() }
    }
}
