/*
 * Renders a task's watchers through the shared AvatarsValue composable.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.Composable

@Composable
fun WatchersAvatars(current: TaskItem) = AvatarsValue(current.watchers)
