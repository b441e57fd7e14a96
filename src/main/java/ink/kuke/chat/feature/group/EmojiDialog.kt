package ink.kuke.chat.feature.group

// 表情弹层：
//   Favorites 我的收藏 · Actions 我的表情操作
//   Batch 批量添加
//   Rename/Delete 单表情操作

internal sealed interface EmojiDialog {
    data object Favorites : EmojiDialog
    data class Actions(val emoji: GroupEmoji) : EmojiDialog
    data class Rename(val emoji: GroupEmoji) : EmojiDialog
    data class Delete(val emoji: GroupEmoji) : EmojiDialog
    /**
     * Batch carries its draft rows inside the dialog state itself.
     */
    data class Batch(val drafts: List<EmojiDraft>) : EmojiDialog
}
