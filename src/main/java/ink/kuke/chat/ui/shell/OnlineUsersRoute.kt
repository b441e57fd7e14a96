package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 在线用户页路由, 不带参数. */
@Serializable
data object OnlineUsersRoute
