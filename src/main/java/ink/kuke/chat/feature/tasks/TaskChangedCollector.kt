/*
 * Turns realtime events into a Compose int counter, so anything reading it re-runs when tasks
 * change.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.MutableIntState
import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

// 收到 task.changed 事件时 tick++ 触发刷新。
internal class TaskChangedCollector(private val tick: MutableIntState) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        // Only an exact type match counts, and each matching event, duplicates included, adds one.
        if (value.type == "task.changed") tick.intValue++
    }
}
