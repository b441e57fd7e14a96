package ink.kuke.chat.feature.tasks

/**
 * The board's `items(key = ...)` lambda: each task is keyed by its id.
 */
private val taskIdKey: (TaskItem) -> Any = { it.id }
