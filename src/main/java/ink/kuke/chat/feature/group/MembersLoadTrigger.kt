/*
 * Pages group members in as the list scrolls. The collector receives the last visible index and,
 * near the end of the list, calls load. load fetches one page, merges it into the shared snapshot
 * list, and updates total, hasMore and error. All of these are MutableState values shared with the
 * caller. The loading flag keeps overlapping requests out: it is set before the request and
 * cleared after either outcome.
 */
package ink.kuke.chat.feature.group

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.MemberLite
import ink.kuke.chat.feature.chat.parseMemberPage
import java.net.URLEncoder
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
        // With 20 rows held, any index of 17 or more triggers the next page. An empty list never
        // triggers a load here.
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

/**
 * Loads one page of members into [members], the same way as the members page: a reset starts at
 * offset 0, later pages continue from the rows held, and a userId already listed is not added
 * twice. An empty [error] means no error.
 */
private suspend fun load(
    members: SnapshotStateList<MemberLite>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    graph: AppGraph,
    conversationId: Long,
    query: MutableState<String>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    reset: Boolean,
) {
    loading.value = true
    error.value = ""
    // A non-reset load asks from the count already held, so 40 rows held means the request starts
    // at offset 40.
    val offset = if (reset) 0 else members.size
    runCatching {
        // Blank or whitespace-only search text sends no search parameter. Other text is
        // URL-encoded so spaces and symbols survive in the query string.
        val q = query.value.trim().ifEmpty { null }
        val path = "/conversations/$conversationId/members?limit=$PAGE&offset=$offset" +
            (q?.let { "&search=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        parseMemberPage(graph.api.get(path), offset)
    }.onSuccess { page ->
        if (reset) members.clear()
        // The set is built before adding, from rows held after any reset clear, so rows the server
        // repeats across shifted offsets are skipped.
        val seen = members.map { it.userId }.toSet()
        page.items.forEach { if (it.userId !in seen) members.add(it) }
        total.value = page.total
        hasMore.value = page.hasMore
    }.onFailure { error.value = it.userMessage() }
    loading.value = false
}
