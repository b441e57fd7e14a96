/*
 * Sends the task id and the target group id, which may be null, to TaskApi.moveToGroup.
 */
package ink.kuke.chat.feature.tasks

suspend fun moveTaskToGroup(api: TaskApi, item: TaskItem, value: Long?) { api.moveToGroup(item.id, value) }
