package ink.kuke.chat.ui.shell

import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ink.kuke.chat.feature.chat.ChatJumps

class MainShellAppNav(private val nav: NavHostController) : AppNav {

    override fun go(route: Any) {
        // Jumping to a message in the chat right below this screen: hand the jump to that chat
        // and pop back to it instead of stacking a second ChatRoute. If the target is a different
        // conversation, fall through and navigate normally.
        (route as? ChatRoute)?.focusMessageId?.let { messageId ->
            val previous = nav.previousBackStackEntry
            val previousChatId = if (previous != null && previous.destination.hasRoute<ChatRoute>()) {
                // If decoding the previous entry's arguments fails, the result is null and the
                // route falls through to a plain push.
                runCatching { previous.toRoute<ChatRoute>().conversationId }.getOrNull()
            } else {
                null
            }
            val targetConversationId = route.conversationId
            if (previousChatId != null && previousChatId == targetConversationId) {
                // This is set before popping, so the pair is already pending when the chat below
                // is shown again.
                ChatJumps.pending.value = targetConversationId to messageId
                back()
                return
            }
        }
        // Plain push.
        nav.navigate(route)
    }

    /**
     * Every pop through this class, including the jump above, resets BackFx.gesture to false
     * first.
     */
    override fun back() { BackFx.gesture.value = false; nav.popBackStack() }
}
