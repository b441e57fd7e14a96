/*
 * Counts realtime events about a settled jury case, or a created or changed opinion, by
 * incrementing the shared tick, which callers can watch to reload.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

internal class CaseDetailTickCollector(private val tick: MutableIntState) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        if (value.type == "jury.case.settled" || value.type == "jury.opinion.created" || value.type == "jury.opinion.changed") {
            tick.intValue++
        }
    }
}
