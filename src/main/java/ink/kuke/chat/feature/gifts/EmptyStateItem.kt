/*
 * Renders the gift list's empty placeholder inside a lazy list item. It picks the wording from the
 * shared tab state, and reading intValue here recomposes the item when the tab changes.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import ink.kuke.chat.ui.components.EmptyState

// Tab 0 shows received gifts, the other tab sent gifts.
@Composable
internal fun LazyItemScope.EmptyStateItem(tab: MutableIntState) {
    EmptyState(
        if (tab.intValue == 0) "还没有收到过礼物" else "还没有送过礼物",
        if (tab.intValue == 0) "朋友送你的礼物会记在这里。" else "在聊天的工具栏、对方的个人主页上都可以送。",
    )
}
