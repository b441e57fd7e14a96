package ink.kuke.chat.feature.chat

/** 复读内容（去重键与内容）。 */
internal data class RepeatContent(
    val key: String,
    val text: String?,
    val stickerUrl: String?,
    val groupEmojiId: Long?,
)
