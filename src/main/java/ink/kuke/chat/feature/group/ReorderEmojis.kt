/*
 * Saves a new emoji order, and busy is cleared on every path. On success it shows a toast and
 * leaves sorting mode. On an order-mismatch error it reloads the list and asks for a new sort.
 * Other errors show their user message and keep sorting mode on.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.getApiCode

internal suspend fun reorderEmojis(
    graph: AppGraph,
    conversationId: Long,
    ids: List<Long>,
    context: Context,
    sorting: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val sort = runCatching { GroupEmojis.reorder(graph, conversationId, ids) }
    sort.onSuccess {
        toast(context, "已保存排序")
        sorting.value = false
    }
    val sortError = sort.exceptionOrNull()
    if (sortError == null) {
        busy.value = false
        return
    }
    if (sortError.getApiCode() == "emoji_order_mismatch") {
        // A failed reload is ignored, and the refresh toast is shown anyway.
        runCatching { GroupEmojis.load(graph, conversationId) }
        toast(context, "表情列表有变化，已刷新，请重新排序")
        busy.value = false
    } else {
        toast(context, sortError.userMessage())
        busy.value = false
    }
}
