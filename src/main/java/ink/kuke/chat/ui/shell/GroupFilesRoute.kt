/*
 * Declares a serializable route whose only argument is a conversation id.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class GroupFilesRoute(
    val conversationId: Long,
)
