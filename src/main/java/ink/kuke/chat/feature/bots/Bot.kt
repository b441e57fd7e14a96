/*
 * Holds a bot record decoded from JSON with kotlinx.serialization, mapping snake_case keys to
 * camelCase properties. Two computed properties derive a disabled flag and an account id from the
 * stored fields.
 */
package ink.kuke.chat.feature.bots

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so a payload without id fails to decode, while other missing
 * keys fall back to empty, zero, null or the listed value.
 */
@Serializable
data class Bot(
    val id: Long,
    @SerialName("user_id") val userId: Long = 0,
    @SerialName("owner_id") val ownerId: Long = 0,
    val name: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val description: String? = null,
    val functions: String? = null,
    val commands: String? = null,
    @SerialName("is_public") val isPublic: Boolean = true,
    val status: String = "active",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val user: User? = null,
    val owner: User? = null,
    val online: Boolean = false,
    @SerialName("rating_average") val ratingAverage: Double? = null,
    @SerialName("review_count") val reviewCount: Int = 0,
    @SerialName("install_count") val installCount: Int = 0,
    @SerialName("my_review") val myReview: BotReview? = null
) {
    /**
     * True only for the exact string "disabled"; the default "active" and any other value give
     * false.
     */
    val disabled: Boolean get() = status == "disabled"

    // Prefers the linked user's id, then a positive userId, then the bot's own id.
    val accountId: Long get() = user?.id ?: userId.takeIf { it > 0 } ?: id
}
