/*
 * Serializable key for the blocks page; being a data object, its toString prints its name.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object BlocksRoute
