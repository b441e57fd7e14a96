package ink.kuke.chat.core.session

import ink.kuke.chat.core.model.User

/** 持久态：进程退出仍在 —— token + 当前用户。 */
data class Session(val token: String, val user: User)
