/*
 * Posts the selected friend ids to the conversation's member endpoint, then reports the result
 * through toasts, the caller's callbacks or its state holders, and clears busy whichever way the
 * request ended.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/** 批量邀请已选好友进群。 */
internal suspend fun inviteFriends(
    graph: AppGraph,
    conversationId: Long,
    selected: MutableState<Set<Long>>,
    context: Context,
    onAdded: () -> Unit,
    onDismiss: () -> Unit,
    fullText: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { graph.api.post(
        "/conversations/$conversationId/members",
        buildJsonObject {
            // The body is {"user_ids": [...]} with one number per selected id, so an empty set
            // sends an empty array.
            put("user_ids", buildJsonArray {
                selected.value.forEach { add(JsonPrimitive(it)) }
            })
        },
    ) }.onSuccess {
        // The count is read from the set after the post, which is not cleared here; onAdded runs
        // before onDismiss.
        context.toast("已邀请 ${selected.value.size} 位好友")
        onAdded()
        onDismiss()
    }.onFailure {
        // 群已满时在面板内显示提示，其它错误直接 toast。
        if ((it as? ApiException)?.code == "group_full") {
            // Falls back to a fixed message when userMessage returns blank text.
            fullText.value = it.userMessage().ifBlank { "群人数已经达到上限，不能再邀请新成员了" }
        } else {
            context.toast(it.userMessage())
        }
    }
    // Reached after both success and failure, so the busy flag is released either way.
    busy.value = false
}
