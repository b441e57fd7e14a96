package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null so partial payloads decode; created_at stays a raw string.
 */
@Serializable
data class Friendship(
    val id: Long? = null,
    val user: User? = null,
    val friend: User? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * The other party of this edge: [friend] when present, otherwise [user].
     */
    val other: User? get() = friend ?: user
}
