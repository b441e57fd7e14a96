/*
 * Header item for the chat-record section, whose see-more action switches the tab to "messages".
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ink.kuke.chat.feature.search.SearchSummary

class MessagesHeader(
        private val limit: Int,
        private val tab: MutableState<String>,
        private val messages: MutableState<Load<SearchSummary>>
) {
val content: @Composable LazyItemScope.() -> Unit = {
    val total = ((messages.value as? Load.Ready)?.value)?.items?.size ?: 0
    SectionHeader("聊天记录", tab.value == "all" && total > limit) { tab.value = "messages" }
}
}
