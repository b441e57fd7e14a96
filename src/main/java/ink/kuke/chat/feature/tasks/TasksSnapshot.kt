package ink.kuke.chat.feature.tasks

/** 任务列表快照 */
internal class TasksSnapshot(
    val tasks: List<TaskItem>?,
    val pool: List<TaskItem>?,
    val groups: List<TaskGroupDef>,
    val activities: List<TaskActivity>?,
    val dashboard: TaskDashboard?,
)
