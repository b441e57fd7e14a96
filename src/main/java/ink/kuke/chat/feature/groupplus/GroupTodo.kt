/*
 * Holds one group to-do snapshot and builds it from the server's JSON object. parse reads the
 * top-level object and the nested snapshot, snapshot.sender and set_by objects. It gives fixed
 * fallbacks for the type, content and sender name, so the bar and full-text sheet can show them
 * directly.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.json.JsonObject

/**
 * 单条群待办。
 * 由 [GroupTodo.parse] 把 JsonObject 还原为可读字段。
 */
class GroupTodo(
    /** 快照对应的消息 id。 */
    val messageId: Long,
    /** 来源消息是否仍存在。 */
    val messageExists: Boolean,
    /** 来源消息是否已撤回。 */
    val recalled: Boolean,
    /** 待办摘要。 */
    val summary: String,
    /** 快照子消息 type。 */
    val snapshotType: String,
    /** 快照子消息 content。 */
    val snapshotContent: String,
    /** 快照子消息 metadata。 */
    val snapshotMetadata: JsonObject?,
    /** 快照发送者（displayName / 备用 nickname / username）。 */
    val senderName: String,
    /** 快照发送者头像 url。 */
    val senderAvatar: String?,
    /** 快照发送者用户 id。 */
    val senderId: Long?,
    /** 快照发送者群 title。 */
    val senderTitle: String?,
    /** 快照消息的发送时间。 */
    val snapshotAt: String?,
    /** 设置者显示名。 */
    val setByName: String?,
    /** 设置时间。 */
    val setAt: String?,
) {
    companion object {
        fun parse(obj: JsonObject?): GroupTodo? {
            if (obj == null) return null
            // message_id is the only required key. Without it, or for a null object, parse returns
            // null and the bar shows nothing.
            val messageId = obj.long("message_id") ?: return null
            val snapshot = obj["snapshot"].obj()
            val sender = snapshot?.get("sender").obj()
            val setBy = obj["set_by"].obj()
            // Both flags are read as text. message_exists counts as true unless it reads exactly
            // "false", so a missing key keeps jumping allowed. recalled is true only for exactly
            // "true".
            val messageExists = obj.str("message_exists") != "false"
            val recalled = obj.str("recalled") == "true"
            val summary = obj.str("summary").orEmpty()
            // A missing type falls back to "text", which the full-text sheet shows as a plain
            // Text.
            val snapshotType = snapshot?.str("type") ?: "text"
            val snapshotContent = snapshot?.str("content").orEmpty()
            val snapshotMetadata = snapshot?.get("metadata").obj()
            // Fallback order is display_name, nickname, username, then the fixed "群成员".
            val senderName =
                sender?.str("display_name") ?: sender?.str("nickname") ?: sender?.str("username") ?: "群成员"
            val senderAvatar = sender?.str("avatar_url")
            val senderId = sender?.long("id")
            val senderTitle = sender?.str("title")
            val snapshotAt = snapshot?.str("created_at")
            // Same order as the sender name but with no fixed fallback, so setByName may stay
            // null.
            val setByName = setBy?.str("display_name") ?: setBy?.str("nickname") ?: setBy?.str("username")
            val setAt = obj.str("set_at")
            return GroupTodo(
                messageId = messageId,
                messageExists = messageExists,
                recalled = recalled,
                summary = summary,
                snapshotType = snapshotType,
                snapshotContent = snapshotContent,
                snapshotMetadata = snapshotMetadata,
                senderName = senderName,
                senderAvatar = senderAvatar,
                senderId = senderId,
                senderTitle = senderTitle,
                snapshotAt = snapshotAt,
                setByName = setByName,
                setAt = setAt,
            )
        }
    }
}
