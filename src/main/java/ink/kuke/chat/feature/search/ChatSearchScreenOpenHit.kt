package ink.kuke.chat.feature.search

import androidx.compose.ui.platform.SoftwareKeyboardController
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute

/**
 * Opens the chat at the tapped hit. Falls back to the searched conversation when the hit carries no valid
 * conversation id.
 */
internal class ChatSearchScreenOpenHit(
    private val keyboard: SoftwareKeyboardController?,
    private val nav: AppNav,
    private val row: ChatSearchRow,
    private val conversationId: Long,
) : Function0<Unit> {
    override fun invoke() {
        keyboard?.hide()
        // Ids of zero or below count as absent. For example, id 0 opens conversationId instead.
        val targetConversationId = (row as ChatSearchRow.Hit).hit.message.conversationId.takeIf { it > 0L } ?: conversationId
        // row must be a ChatSearchRow.Hit; any other row makes the cast throw.
        nav.go(ChatRoute(targetConversationId, row.hit.message.id))
    }
}
