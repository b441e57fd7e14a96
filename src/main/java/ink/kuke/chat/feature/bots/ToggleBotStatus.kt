/*
 * Flips the bot's status through a partial update and increments the shared tick counter on
 * success; failures become a toast.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ToggleBotStatus(
    private val api: BotApi,
    private val current: Bot,
    private val tick: MutableIntState,
    private val toast: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching {
            // The new status comes from the local bot copy: a disabled bot sends "active", any
            // other sends "disabled", and only the status field is sent.
            api.update(current.id, buildJsonObject { put("status", if (current.disabled) "active" else "disabled") })
        }.onSuccess { tick.intValue++ }.onFailure { toast.value = it.userMessage() }
    }
}
