/*
 * Holds one task activity record decoded from JSON; snake_case keys map to camelCase properties,
 * and every property except id may be absent.
 */
package ink.kuke.chat.feature.tasks

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Missing keys take the defaults below, so decoding fails only when id is absent; payload stays
 * untyped JSON for callers to read according to type.
 */
@Serializable
data class TaskActivity(
    val id: Long,
    @SerialName("task_id") val taskId: Long = 0,
    @SerialName("task_title") val taskTitle: String? = null,
    val actor: User? = null,
    val type: String = "",
    val payload: JsonObject? = null,
    @SerialName("created_at") val createdAt: String = "",
)
