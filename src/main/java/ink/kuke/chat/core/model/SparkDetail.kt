/*
 * Models spark details tied to one friend for kotlinx.serialization.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any key may be absent; conversation_id may also be null.
 */
@Serializable
data class SparkDetail(
    @SerialName("friend_id") val friendId: Long = 0,
    @SerialName("conversation_id") val conversationId: Long? = null,
    val spark: Spark = Spark(),
    val rules: SparkRules = SparkRules(),
)
