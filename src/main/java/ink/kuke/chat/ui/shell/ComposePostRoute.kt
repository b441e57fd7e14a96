/*
 * Serializable singleton key with no arguments, so all references point to one object.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object ComposePostRoute
