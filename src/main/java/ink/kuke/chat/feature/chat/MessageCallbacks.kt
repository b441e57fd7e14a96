package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

/** 消息气泡回调包。 */
class MessageCallbacks(
    val onLongPress: (Message) -> Unit,
    val onQuote: (Message) -> Unit,
    val onOpenImage: (String) -> Unit,
    val onReaction: (Message, String) -> Unit,
    val onAvatar: (Message) -> Unit,
    val onJumpToQuote: (Long) -> Unit,
    val onAvatarDoubleTap: (Message) -> Unit = {},
    val onAvatarLongPress: (Message) -> Unit = {},
    val onVote: (Message, PollData, List<Long>) -> Unit = { _, _, _ -> },
    val onClosePoll: (Message, PollData) -> Unit = { _, _ -> },
    val onPollVoters: (Message, PollData) -> Unit = { _, _ -> },
    val canClosePoll: (Message) -> Boolean = { false },
    val onOpenRedPacket: (Message, RedPacketMeta) -> Unit = { _, _ -> },
    val redPacketState: (Long) -> RedPacketState? = { null },
    val loadRedPacket: (Long) -> Unit = {},
    val myId: Long? = null,
    val onOpenBundle: (Message) -> Unit = {},
    val onOpenShare: (Message) -> Unit = {},
    val onOpenFile: (Message) -> Unit = {},
    val onOpenTransfer: (Message) -> Unit = {},
    val onButton: (Message, BotButton) -> Unit = { _, _ -> },
    /** 进入/切换多选。*/
    val onToggleSelect: (Message) -> Unit = {},
    /** 图片长按，携带图片地址；默认退回 [onLongPress]。*/
    val onImageLongPress: (Message, String) -> Unit = { msg, _ -> onLongPress(msg) },
    /** 操作菜单开关：为 false 时不弹操作菜单。*/
    val menu: Boolean = true,
)
