/*
 * Field-free serializable data object; equality and toString depend only on its name.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object SettingsRoute
