package ink.kuke.chat.feature.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** 消息操作项。 */
data class MessageAction(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
)
