/*
 * Serializable record of one task comment, read from snake_case JSON keys.
 */
package ink.kuke.chat.feature.tasks

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails when it is absent.
 */
@Serializable
data class TaskComment(val id: Long, @SerialName("task_id") val taskId: Long = 0,
                       val author: User? = null, val content: String = "",
                       @SerialName("created_at") val createdAt: String = "")
