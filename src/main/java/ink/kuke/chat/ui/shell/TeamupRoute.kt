package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 组队页路由, 不带参数. */
@Serializable
data object TeamupRoute
