package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 话题二级页路由, 带话题名 name. */
@Serializable
data class TopicRoute(val name: String)
