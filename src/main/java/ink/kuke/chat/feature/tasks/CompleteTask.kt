/*
 * Passes the task id and the next completion flag to TaskApi.complete; any exception propagates to
 * the caller.
 */
package ink.kuke.chat.feature.tasks

suspend fun completeTask(api: TaskApi, item: TaskItem, next: Boolean) { api.complete(item.id, next) }
