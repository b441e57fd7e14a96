/*
 * Declares a serializable singleton that carries no data, with one shared instance.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object KeepAliveRoute
