package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

/**
 * 举报请求：被举报对象 + 证据行[evidence]。
 *
 * [type] 为举报类型；消息类带 [conversationId]（可带 [messageId]）；
 * 对人举报带 [reportedUserId]（被举报人）。
 * [evidence] 为随举报附带的消息，默认为空。
 */
data class ReportTarget(
    val type: String,
    val targetId: Long,
    val label: String,
    val conversationId: Long?,
    val messageId: Long? = null,
    val reportedUserId: Long? = null,
    val evidence: List<Message> = emptyList(),
)
