/*
 * Declares a serializable value that carries a single Long friend id.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class IntimacyRoute(val friendId: Long)
