/*
 * Deletes a task through TaskApi, then gives haptic feedback and either navigates back or reports
 * an error.
 */
package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.shell.AppNav

suspend fun deleteTask(api: TaskApi, item: TaskItem, view: View, nav: AppNav, actionError: MutableState<String>) {
    // Any thrown failure becomes user-facing text in actionError, and nav.back runs only after a
    // successful delete.
    runCatching { api.delete(item.id) }.onSuccess { Haptics.confirm(view); nav.back() }.onFailure { actionError.value = it.userMessage(); Haptics.reject(view) }
}
