/*
 * Click handler for a conversation search hit. It opens the chat search route for that
 * conversation and reads the keyword when clicked, not when the handler is built.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState

import ink.kuke.chat.feature.search.ConversationHits
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatSearchRoute

internal class ConversationHitClick(
        private val nav: AppNav,
        private val entry: ConversationHits,
        private val keyword: MutableState<String>
) : () -> Unit {
override fun invoke() {
    // keyword.value is read here, so later edits to the search box are included.
    nav.go(ChatSearchRoute(entry.conversation.id, keyword.value))
}
}
