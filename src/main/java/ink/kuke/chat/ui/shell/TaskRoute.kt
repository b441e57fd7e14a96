/*
 * Serializable data class keyed by taskId, so two instances are equal exactly when ids match.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class TaskRoute(val taskId: String)
