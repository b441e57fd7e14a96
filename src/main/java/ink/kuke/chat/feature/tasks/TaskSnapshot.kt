package ink.kuke.chat.feature.tasks

import ink.kuke.chat.core.model.User

/** 任务详情快照 */
class TaskSnapshot(
    val task: TaskItem,
    val comments: List<TaskComment>,
    val activities: List<TaskActivity>,
    val subtasks: List<TaskItem>,
    val members: List<User>,
    val groups: List<TaskGroupDef>,
)
