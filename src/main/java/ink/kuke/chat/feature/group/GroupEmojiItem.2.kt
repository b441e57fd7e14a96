package ink.kuke.chat.feature.group

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class GroupEmojiItem(
    private val items: List<GroupEmoji>,
    private val onSend: (GroupEmoji) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val emoji = items[index]
        // Keyed on onSend and emoji, so the click lambda stays the same object until either one
        // changes.
        val send = remember(onSend, emoji) { { onSend(emoji) } }
        EmojiCell(emoji, animate = true, onClick = send)
    }
}
