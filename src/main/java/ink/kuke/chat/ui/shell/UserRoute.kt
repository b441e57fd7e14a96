package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 用户详情路由, 带 userId 参数. */
@Serializable
data class UserRoute(val userId: Long)
