/*
 * Renders the record row at each list index. Tapping a row marks that record as seen in a shared
 * map keyed by record key, and sets a shared flag that opens the review dialog.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

private class RecordItemContent(
    private val items: List<RedPacketRecord>,
    private val sent: Boolean,
    private val cache: SnapshotStateMap<String, Boolean>,
    private val opened: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val record = items[index]
        // The click action is remembered per record, so recompositions reuse one instance until a
        // different record sits at this index.
        RecordRow(
            record = record,
            sent = sent,
            onClick = remember(record) { RecordToggleAction(cache, record, opened) },
        )
    }
}

/** 点开一条记录：记下这条已经看过，并打开复盘弹窗。 */
private class RecordToggleAction(
    private val cache: SnapshotStateMap<String, Boolean>,
    private val record: RedPacketRecord,
    private val opened: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cache[record.key] = true
        opened.value = true
    }
}
