package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 通知中心路由, 不带参数. */
@Serializable
data object NotificationsRoute
