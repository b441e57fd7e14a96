package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph

/**
 * Only group file updates bump the tick; other events are ignored. Suspends while collecting.
 */
internal suspend fun collectRealtimeEvents(graph: AppGraph, fileTick: MutableState<Int>) {
    graph.realtime.events.collect(FileTickCollector(fileTick))
}
