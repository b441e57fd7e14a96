/*
 * Adds one lazy-list row per conversation hit, highlighting the current keyword in each row and
 * routing taps through ConversationHitClick.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import ink.kuke.chat.feature.search.ConversationHitRow
import ink.kuke.chat.feature.search.ConversationHits
import ink.kuke.chat.ui.shell.AppNav

// Conversations with messages matching the keyword; tapping a row opens the hit.
private fun LazyListScope.conversationHitItems(
    hits: List<ConversationHits>,
    key: (ConversationHits) -> Any,
    nav: AppNav,
    keyword: MutableState<String>,
) {
    // The caller's key must be unique per hit, since the lazy list rejects duplicate keys.
    items(hits, key = key) { hit ->
        ConversationHitRow(hit, keyword.value) {
            // The click helper is built and invoked at once on each tap, so it gets the keyword
            // state at tap time.
            ConversationHitClick(nav, hit, keyword)()
        }
    }
}
