/*
 * A click handler that opens the actions dialog for its emoji by setting the shared dialog state.
 */
package ink.kuke.chat.feature.group

import androidx.compose.runtime.MutableState

private class OpenEmojiActions(
    private val emoji: GroupEmoji,
    private val dialog: MutableState<EmojiDialog?>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = EmojiDialog.Actions(emoji)
    }
}
