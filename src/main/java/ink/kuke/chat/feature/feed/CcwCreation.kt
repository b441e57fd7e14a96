package ink.kuke.chat.feature.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A CCW creation as the server resolves it (`/ccw/creations/{oid}`, a post's or a teamup card's
 * `ccw_creations`). Every field but the oid may be missing; counts stay null when unknown.
 */
@Serializable
data class CcwCreation(
    val oid: String = "",
    val url: String = "",
    val title: String = "",
    val description: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("author_name") val authorName: String = "",
    @SerialName("author_avatar_url") val authorAvatarUrl: String? = null,
    val version: String? = null,
    @SerialName("view_count") val viewCount: Int? = null,
    @SerialName("like_count") val likeCount: Int? = null,
    @SerialName("comment_count") val commentCount: Int? = null,
)
