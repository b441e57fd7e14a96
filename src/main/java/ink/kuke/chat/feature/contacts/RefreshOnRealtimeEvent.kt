/*
 * Refreshes the shared notification store when realtime events pass refreshesNotifications,
 * running one refresh after a burst.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import ink.kuke.chat.core.AppGraph

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

@Composable
internal fun RefreshOnRealtimeEvent(graph: AppGraph) {
    // Keyed on graph, so a new graph cancels and restarts collection.
    LaunchedEffect(graph) {
        graph.realtime.events
            .filter { refreshesNotifications(it.type) }
            // 短暂等待,连续事件只触发最后一次刷新
            .collectLatest {
                // collectLatest cancels this wait on each new event, so events under 300 ms apart
                // yield one refresh.
                delay(300)
                NotificationStore.refresh(graph)
            }
    }
}
