package ink.kuke.chat.feature.group

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyGridItemScope.GroupEmojiItem(
    emojis: List<GroupEmoji>,
    index: Int,
    canManageEmoji: Boolean,
    emojiDeleteRequest: MutableState<GroupEmoji?>,
) {
    // index must be within emojis, or this throws.
    val emoji = emojis[index]
    EmojiCell(
        emoji = emoji,
        canEdit = false,
        onDelete = if (canManageEmoji) {
            { emojiDeleteRequest.value = emoji }
        } else {
            null
        },
        onEdit = {
            if (canManageEmoji) {
                // Editing also just sets the delete request, and only when the user can manage
                // emojis.
                emojiDeleteRequest.value = emoji
            }
        },
    )
}
