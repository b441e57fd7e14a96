/*
 * Serializable uploader summary; any field missing from the input falls back to its default.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 投稿人摘要。 */
@Serializable
data class PlusUploader(
    val id: Long = 0,
    val nickname: String? = null,
    val username: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
) {
    /**
     * A blank nickname falls through to username; if both are blank, id 7 yields "用户 7".
     */
    val displayName: String
        get() = nickname?.takeIf { it.isNotBlank() }
            ?: username.ifBlank { "用户 $id" }
}
