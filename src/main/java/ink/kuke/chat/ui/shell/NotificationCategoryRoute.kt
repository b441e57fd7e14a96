package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 通知分类页路由, 带分类键 category. */
@Serializable
data class NotificationCategoryRoute(val category: String)
