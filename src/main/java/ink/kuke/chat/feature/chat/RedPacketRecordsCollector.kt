/*
 * Triggers loading of the next red packet page from emitted list indices. A near-tail index
 * launches fetch with the current list size, while the shared loading and error states block
 * overlapping loads and loads after a failure.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// 逻辑：loads the next page once the emitted index is within three rows of the loaded tail.
private class RedPacketRecordsCollector(
    private val items: SnapshotStateList<RedPacketRecord>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val total: MutableIntState,
    private val sent: Boolean,
    private val graph: AppGraph,
    private val tab: MutableIntState,
    private val sum: MutableState<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Example: with 20 of 50 loaded, index 17 triggers (17 >= 17) and 16 does not; an empty
        // list never triggers.
        val shouldLoadMore = !loading.value &&
            error.value == null &&
            items.isNotEmpty() &&
            items.size < total.intValue &&
            value >= items.size - 3
        if (!shouldLoadMore) return
        // Set before launching so that further emits are rejected while this fetch runs.
        loading.value = true
        scope.launch {
            try {
                fetch(sent, graph, items, tab, total, sum, items.size)
            } catch (error: Throwable) {
                // Cancellation propagates so that it is not shown as a load error.
                if (error is CancellationException) throw error
                this@RedPacketRecordsCollector.error.value = error.userMessage()
            }
            loading.value = false
        }
    }
}
