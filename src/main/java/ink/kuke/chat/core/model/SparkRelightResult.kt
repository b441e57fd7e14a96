/*
 * Serializable relight result holding friendId, restoredDays (stored as friend_id and
 * restored_days) and a Spark; missing fields decode to defaults, including a default Spark().
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SparkRelightResult(
    @SerialName("friend_id") val friendId: Long = 0,
    @SerialName("restored_days") val restoredDays: Int = 0,
    val spark: Spark = Spark()
)
