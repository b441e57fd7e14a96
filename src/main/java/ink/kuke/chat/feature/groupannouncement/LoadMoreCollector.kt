/*
 * Collects last-visible-index values from a list and calls loadConfirms for further confirmation
 * rows. Each piece of screen state reaches loadConfirms through its own setter lambda. The tab is
 * read through a lambda, so loadConfirms sees the tab selected at the time it reads it rather than
 * when the collector was built.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val items: SnapshotStateList<ConfirmationItem>,
    private val hasMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val tab: MutableState<String>,
    private val api: GroupAnnouncementApi,
    private val conversationId: Long,
    private val announcementId: Long,
    private val confirmed: MutableIntState,
    private val members: MutableIntState,
    private val counted: MutableState<Boolean>,
) : FlowCollector<Int> {
    // Loads the next page once the last visible index comes within five items of the end.
    override suspend fun emit(value: Int) {
        // Example: with 20 items, an index of 15 or more qualifies; an empty list, hasMore false
        // or a load in progress never triggers.
        if (items.isNotEmpty() && value >= items.size - 5 && hasMore.value && !loading.value) {
            // A null error is stored as an empty string, so the error state never holds null.
            loadConfirms(items, { loading.value = it }, { error.value = it.orEmpty() }, { tab.value }, api, conversationId, announcementId, { hasMore.value = it }, { confirmed.intValue = it }, { members.intValue = it }, { counted.value = it }, false)
        }
    }
}
