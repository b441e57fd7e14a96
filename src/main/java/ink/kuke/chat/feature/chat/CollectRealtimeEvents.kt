package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.realtime.RealtimeEvent

/**
 * Only FilePublished bumps the tick; other events are ignored. Suspends while collecting.
 */
internal suspend fun collectRealtimeEvents(graph: AppGraph, fileTick: MutableState<Int>) {
    graph.realtime.events.collect { event -> if (event is RealtimeEvent.FilePublished) fileTick.value++ }
}
