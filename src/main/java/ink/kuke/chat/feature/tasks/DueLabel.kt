/*
 * Shows a task's due time, with any reminder offset appended, and colours it by its due state.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * With no dueAt, the fixed fallback text is shown in the subtle colour; an overdue task takes the
 * danger colour.
 */
@Composable
fun DueLabel(current: TaskItem, type: KcType, colors: KcColors) = Text(current.dueAt?.let { "${dueLabel(it)}${remindOffsetOf(current)?.let { offset -> " · ${remindLabel(offset)}" }.orEmpty()}" } ?: "无", color = if (isOverdue(current)) colors.danger else if (current.dueAt == null) colors.subtle else colors.text, style = type.body)
