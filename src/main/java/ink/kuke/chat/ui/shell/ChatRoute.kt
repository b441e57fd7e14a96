/*
 * Serializable key for a conversation; focusMessageId is optional and defaults to null, so callers
 * may omit it.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoute(val conversationId: Long, val focusMessageId: Long? = null)
