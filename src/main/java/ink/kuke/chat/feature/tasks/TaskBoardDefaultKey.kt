package ink.kuke.chat.feature.tasks

/**
 * The default `contentType` of the board's `items` call: no content type for any item.
 */
private val taskBoardDefaultKey: (TaskItem) -> Any? = { null }
