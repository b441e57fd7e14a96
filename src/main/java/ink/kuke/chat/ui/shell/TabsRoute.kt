/*
 * Serializable data object with no fields; all uses share one instance.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object TabsRoute
