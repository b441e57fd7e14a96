/*
 * Holds four lazy-list item lambdas, each created once as an object value; two delegate to other
 * composables and two show search-in-progress notes.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSearchScreen {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = { searchScreenLambda1() }
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = { searchScreenLambda2() }
    /**
     * Note text reads "Searching users…"; lambda_4 shows "Searching group chats…".
     */
    internal val lambda_3: @Composable LazyItemScope.() -> Unit = { SectionNote("正在搜索用户…") }
    internal val lambda_4: @Composable LazyItemScope.() -> Unit = { SectionNote("正在搜索群聊…") }
}
