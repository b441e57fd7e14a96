/*
 * Sends the inverse of the subtask's current completed flag to the API.
 */
package ink.kuke.chat.feature.tasks

internal suspend fun completeSubTask(api: TaskApi, sub: TaskItem) {
    api.complete(sub.id, !sub.completed)
}
