/*
 * Declares a serializable singleton with no properties, so it needs no arguments.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object LevelRoute
