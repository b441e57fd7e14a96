/*
 * Declares a serializable value that carries a single String token field.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class InviteRoute(val token: String)
