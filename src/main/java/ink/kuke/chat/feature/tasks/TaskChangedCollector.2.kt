package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.MutableIntState
import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Other event types are ignored; each matching event increments tick by one.
 */
fun TaskChangedCollector(tick: MutableIntState): FlowCollector<RealtimeEvent> = FlowCollector { event ->
    if (event.type == "task.changed") tick.intValue += 1
}
