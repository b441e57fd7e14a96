package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

// === 子路由 ===
@Serializable
data object CreateGroupRoute
