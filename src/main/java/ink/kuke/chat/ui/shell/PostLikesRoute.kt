package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 帖子点赞列表路由, 带 postId 参数. */
@Serializable
data class PostLikesRoute(val postId: Long)
