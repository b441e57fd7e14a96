package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 群聊文档页路由, 文档 id 以字符串传入. */
@Serializable
data class BookEditorRoute(val pageId: String)
