/*
 * Shows the task's group name, or a fixed default label when it has none.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Null, empty and whitespace-only names all fall back to the default label.
 */
@Composable
fun GroupName(current: TaskItem, type: KcType, colors: KcColors) = Text(current.groupName?.takeIf { it.isNotBlank() } ?: "默认分组", color = colors.text, style = type.body)
