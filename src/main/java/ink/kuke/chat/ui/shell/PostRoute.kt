package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 帖子详情页路由, 带 postId 参数. */
@Serializable
data class PostRoute(val postId: Long)
