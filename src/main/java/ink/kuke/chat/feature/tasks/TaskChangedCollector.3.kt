package ink.kuke.chat.feature.tasks

/** 收到 task.changed 事件时递增 tick。 */
private class TaskChangedCollector(
    private val tick: androidx.compose.runtime.MutableIntState,
) : kotlinx.coroutines.flow.FlowCollector<ink.kuke.chat.core.realtime.RealtimeEvent> {

    override suspend fun emit(event: ink.kuke.chat.core.realtime.RealtimeEvent) {
        // Other event types are ignored; each matching event adds one to tick.
        if (event.type == "task.changed") tick.intValue = tick.intValue + 1
    }
}
