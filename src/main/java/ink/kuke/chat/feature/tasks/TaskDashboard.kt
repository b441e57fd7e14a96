/*
 * Serializable task counts by status and due date, read from snake_case JSON keys.
 */
package ink.kuke.chat.feature.tasks

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every count defaults to 0 when its key is absent.
 */
@Serializable
data class TaskDashboard(
    val total: Int = 0, val pending: Int = 0,
    @SerialName("in_progress") val inProgress: Int = 0,
    val completed: Int = 0, val overdue: Int = 0,
    @SerialName("due_today") val dueToday: Int = 0,
    @SerialName("due_soon") val dueSoon: Int = 0,
)
