/*
 * Holds one conversation as decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * onto camelCase properties. It derives kind and quietness flags from the stored fields, and picks
 * a display name through an ordered fallback.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property except id has a default, so any other key may be absent from the JSON and still
 * decode.
 */
@Serializable
data class Conversation(
    val id: Long,
    val type: String = "direct", // self | direct | group
    val title: String? = null,
    @SerialName("display_title") val displayTitle: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val announcement: String? = null,
    @SerialName("all_muted") val allMuted: Boolean = false,
    @SerialName("message_rate_limit_per_minute") val rateLimit: Int = 0,
    @SerialName("is_temporary") val isTemporary: Boolean = false,
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("last_message") val lastMessage: Message? = null,
    @SerialName("direct_user") val directUser: User? = null,
    @SerialName("my_role") val myRole: String = "member",
    @SerialName("my_remark") val myRemark: String? = null,
    @SerialName("my_pinned") val pinned: Boolean = false,
    @SerialName("my_do_not_disturb") val doNotDisturb: Boolean = false,
    @SerialName("my_message_setting") val messageSetting: String = "notify",
    @SerialName("pending_join_request_count") val pendingJoinRequests: Int = 0,
    @SerialName("red_packet_pending") val redPacketPending: Boolean = false,
    @SerialName("mention_pending") val mentionPending: String? = null,
    @SerialName("plus_tier") val plusTier: String = "free",
    @SerialName("plus_expires_at") val plusExpiresAt: String? = null,
    @SerialName("file_default_ttl_hours") val fileDefaultTtlHours: Int = 24,
    @SerialName("level_titles_enabled") val levelTitlesEnabled: Boolean? = null,
    @SerialName("level_titles") val levelTitles: List<LevelTitle>? = null,
    @SerialName("group_todo") val groupTodo: JsonObject? = null,
    val spark: Spark? = null,
) {
    // Exact string match, so a type outside these literals is neither self nor group.
    val isSelf: Boolean get() = type == "self"
    val isGroup: Boolean get() = type == "group"
    // True if do-not-disturb is set or the message setting is anything other than "notify".
    val quiet: Boolean get() = doNotDisturb || messageSetting != "notify"

    // Self conversations ignore every other field. Otherwise blank or null values are skipped in
    // order: remark, display title, title, direct user's name, then the id. For example, a remark
    // of "  " and a title of "Team" yield "Team".
    fun name(): String = when {
        isSelf -> "我的电脑"
        !myRemark.isNullOrBlank() -> myRemark
        !displayTitle.isNullOrBlank() -> displayTitle
        !title.isNullOrBlank() -> title
        else -> directUser?.displayName ?: "会话 $id"
    }
}
