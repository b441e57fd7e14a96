/*
 * Sends a report about a ReportTarget as one JSON POST to /reports. On success it shows a toast
 * and calls onDismiss; on failure it writes a message into the caller's error state. Either way
 * busy is then set to false, so callers can set it to true before the call.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun submitReport(
    controller: ChatController,
    target: ReportTarget,
    clean: String,
    evidenceIds: SnapshotStateList<Long>,
    reason: MutableState<String>,
    attachments: SnapshotStateList<String>,
    context: Context,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        controller.graph.api.post("/reports", buildJsonObject {
            put("target_type", target.type)
            put("target_id", target.targetId)
            put("reason", reason.value)
            // An empty description sends neither key; a non-empty one is sent under both
            // description and details with the same text.
            if (clean.isNotEmpty()) {
                put("description", clean)
                put("details", clean)
            }
            // Attachments are always sent, as an empty array when there are none, while
            // evidence_message_ids below is left out entirely when the list is empty.
            put("attachments", buildJsonArray { attachments.forEach { add(JsonPrimitive(it)) } })
            if (evidenceIds.isNotEmpty()) {
                put("evidence_message_ids", buildJsonArray { evidenceIds.forEach { add(JsonPrimitive(it)) } })
            }
            // Each optional target id is added only when it is non-null.
            target.conversationId?.let { put("conversation_id", it) }
            target.messageId?.let { put("message_id", it) }
            target.reportedUserId?.let { put("reported_user_id", it) }
        })
    }.onSuccess {
        context.toast("举报已提交，管理员会保留当前证据进行审核")
        onDismiss()
    }.onFailure {
        // Only an ApiException with code already_reviewed gets this fixed message; every other
        // failure uses its userMessage().
        error.value = (it as? ApiException)?.takeIf { ex -> ex.code == "already_reviewed" }?.let { "这条内容近期已经评审过，认定不违规。" } ?: it.userMessage()
    }
    // This runs after both branches, so busy is cleared on success and failure alike.
    busy.value = false
}
