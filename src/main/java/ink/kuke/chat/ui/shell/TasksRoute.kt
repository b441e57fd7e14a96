package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 任务页路由, 不带参数. */
@Serializable
data object TasksRoute
