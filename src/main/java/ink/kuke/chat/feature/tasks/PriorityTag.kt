/*
 * Renders a Tag with the priority's code and label, in the priority's colour.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.Composable

@Composable
fun PriorityTag(current: TaskItem) = priorityOf(current.priority).let { Tag("${it.code} ${it.label}", it.color) }
