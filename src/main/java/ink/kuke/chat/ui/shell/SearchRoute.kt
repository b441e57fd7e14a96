/*
 * Serializable singleton with no fields, so every reference is one identical value.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object SearchRoute
