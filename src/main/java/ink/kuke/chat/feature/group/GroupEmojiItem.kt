/*
 * Builds emoji grid cells: one variant lets managers mark an emoji for deletion, and the other
 * sends the emoji at the clicked index.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.GroupEmojiItem(
    emojis: List<GroupEmoji>,
    index: Int,
    canManageEmoji: Boolean,
    emojiDeleteRequest: MutableState<GroupEmoji?>,
) {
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
                emojiDeleteRequest.value = emoji
            }
        },
    )
}

internal class GroupEmojiItem(
    private val items: List<GroupEmoji>,
    private val onSend: (GroupEmoji) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val emoji = items[index]
        // Keyed on onSend and emoji, so the click lambda survives recomposition and is rebuilt
        // only when either changes.
        val send = remember(onSend, emoji) { { onSend(emoji) } }
        EmojiCell(emoji, animate = true, onClick = send)
    }
}
