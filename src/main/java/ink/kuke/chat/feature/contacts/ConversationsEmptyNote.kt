/*
 * Lazy-list item shown when a conversation section has nothing to list.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ink.kuke.chat.core.model.Conversation

class ConversationsEmptyNote(
        private val conversations: State<List<Conversation>>
) {
/**
 * An empty conversation list means there is nothing to search; otherwise the search simply matched
 * nothing.
 */
val content: @Composable LazyItemScope.() -> Unit = {
    SectionNote(
            if (conversations.value.isEmpty()) "还没有会话可搜索"
            else "没有找到相关聊天记录"
    )
}
}
