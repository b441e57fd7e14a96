/*
 * Header item for the user section, titled for recommendations or results, whose see-more action
 * switches the tab to "users".
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.model.User

class UsersHeader(
        private val recommending: Boolean,
        private val limit: Int,
        private val tab: MutableState<String>,
        private val users: MutableState<Load<List<User>>>
) {
val content: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(
            if (recommending) "推荐用户" else "用户",
            tab.value == "all" && ((users.value as? Load.Ready)?.value?.size ?: 0) > limit
    ) { tab.value = "users" }
}
}
