package ink.kuke.chat.feature.tasks

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One task as GET /tasks and GET /tasks/:id return it; subtasks are tasks with a parent_id. */
@Serializable
data class TaskItem(
    val id: Long,
    val title: String = "",
    val description: String = "",
    // pending | in_progress | completed
    val status: String = "pending",
    val priority: String = "normal",
    @SerialName("due_at") val dueAt: String? = null,
    @SerialName("remind_at") val remindAt: String? = null,
    @SerialName("conversation_id") val conversationId: Long = 0,
    @SerialName("conversation_title") val conversationTitle: String? = null,
    @SerialName("parent_id") val parentId: Long? = null,
    @SerialName("group_id") val groupId: Long? = null,
    @SerialName("group_name") val groupName: String? = null,
    val creator: User? = null,
    val assignees: List<User> = emptyList(),
    val watchers: List<User> = emptyList(),
    @SerialName("can_edit") val canEdit: Boolean = false,
    @SerialName("subtask_done") val subtaskDone: Int = 0,
    @SerialName("subtask_total") val subtaskTotal: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
) {
    val completed: Boolean get() = status == "completed"

    /** No longer open: completed or cancelled. */
    val closed: Boolean get() = completed || status == "cancelled"

    /** The short number shown beside a task ("t000042"); [parseTaskId] reads it back. */
    val label: String get() = taskLabel(id)
}
