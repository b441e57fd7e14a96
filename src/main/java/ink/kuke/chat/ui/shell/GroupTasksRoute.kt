/*
 * Declares a serializable value that carries a single Long conversation id.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class GroupTasksRoute(val conversationId: Long)
