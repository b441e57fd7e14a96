/*
 * Counts group.file.updated realtime events by raising fileTick by one, so anything reading that
 * state sees a change; every other event type is ignored.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * 群共享文件更新（group.file.updated）→ 文件计数加一。
 */
class FileTickCollector(private val fileTick: MutableState<Int>) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) { if (value.type == "group.file.updated") fileTick.value = fileTick.value + 1 }
}
