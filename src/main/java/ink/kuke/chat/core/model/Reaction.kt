/*
 * Models one emoji reaction for kotlinx.serialization.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only emoji is required when decoding; absent fields take their defaults.
 */
@Serializable
data class Reaction(
    val emoji: String,
    val count: Int = 0,
    @SerialName("reacted_by_me") val reactedByMe: Boolean = false,
    val users: List<User> = emptyList(),
)
