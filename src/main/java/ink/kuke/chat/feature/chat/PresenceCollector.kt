/*
 * Collects realtime events and copies the online count from presence updates into shared Compose
 * state; events of any other type are ignored.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

internal class PresenceCollector(
    private val onlineCount: MutableState<Int?>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(event: RealtimeEvent) {
        if (event.type == "presence.updated") {
            // When the online_count lookup gives null, emit returns early and the earlier count
            // stays.
            onlineCount.value = event.data.i("online_count") ?: return
        }
    }
}
