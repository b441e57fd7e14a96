package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

/** 聊天列表中的一项：消息本体，以及可能存在的待发送状态。 */
class ChatEntry(val message: Message, val pending: PendingMessage?)
