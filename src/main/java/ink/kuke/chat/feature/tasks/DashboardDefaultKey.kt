package ink.kuke.chat.feature.tasks

/**
 * The default `contentType` of the dashboard's `items` call: no content type for any item.
 */
private val dashboardDefaultKey: (TaskItem) -> Any? = { null }
