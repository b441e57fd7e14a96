/*
 * Opens the actions dialog for its emoji, but does nothing when canManage was false at
 * construction.
 */
package ink.kuke.chat.feature.group

import androidx.compose.runtime.MutableState

private class OpenEmojiActionsIfAllowed(
    private val canManage: Boolean,
    private val emoji: GroupEmoji,
    private val dialog: MutableState<EmojiDialog?>,
) : () -> Unit {
    override fun invoke() {
        if (canManage) dialog.value = EmojiDialog.Actions(emoji)
    }
}
