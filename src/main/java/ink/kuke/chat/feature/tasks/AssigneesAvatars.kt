/*
 * Renders a task's assignees through the shared AvatarsValue composable.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.Composable

@Composable
fun AssigneesAvatars(current: TaskItem) = AvatarsValue(current.assignees)
