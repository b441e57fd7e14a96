package ink.kuke.chat.feature.search

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

/**
 * Search matches grouped per conversation, one row per conversation. Tapping a row
 * opens that conversation.
 */
@Composable
internal fun GlobalSummary(
    sections: List<ConversationHits>,
    query: String,
    onOpen: (Long) -> Unit,
) {
    LazyColumn {
        // Keyed by conversation id, so ids must be unique within sections; a repeated key makes
        // LazyColumn throw.
        items(sections, key = { it.conversation.id }) { entry ->
            ConversationHitRow(entry, query) { onOpen(entry.conversation.id) }
        }
    }
}
