package ink.kuke.chat.feature.group

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.MemberLite
import kotlinx.coroutines.flow.FlowCollector

/**
 * 滚动到倒数第 3 个、还有更多且未在加载时加载下一页的 [kotlinx.coroutines.flow.FlowCollector]。
 */
private class MembersLoadTrigger(
    private val members: SnapshotStateList<MemberLite>,
    private val hasMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val graph: AppGraph,
    private val conversationId: Long,
    private val query: MutableState<String>,
    private val total: MutableState<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(lastVisible: Int) {
        // Loads once lastVisible reaches the third-to-last member, e.g. index 17 of 20. The empty
        // check stops an empty list (threshold -3) from loading, and the loading flag prevents
        // duplicate page requests.
        if (members.isNotEmpty() && lastVisible >= members.size - 3 && hasMore.value && !loading.value) {
            load(
                members,
                loading,
                error,
                graph,
                conversationId,
                query,
                total,
                hasMore,
                reset = false,
            )
        }
    }
}
