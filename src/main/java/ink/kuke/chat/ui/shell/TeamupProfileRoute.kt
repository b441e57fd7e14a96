package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 组队详情页路由, 带 profileId 参数. */
@Serializable
data class TeamupProfileRoute(val profileId: Long)
