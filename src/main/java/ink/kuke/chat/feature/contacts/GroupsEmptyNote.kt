/*
 * Lazy-list item for an empty group section; the flag picks recommendation wording or no-match
 * wording.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GroupsEmptyNote(private val recommending: Boolean) {
val content: @Composable LazyItemScope.() -> Unit = {
    SectionNote(if (recommending) "暂时没有推荐的群聊" else "没有找到相关群聊")
}
}
