package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 设置二级页。 */
@Serializable
data class SettingsPageRoute(val page: String)
