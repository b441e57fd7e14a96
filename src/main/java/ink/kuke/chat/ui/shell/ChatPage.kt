/*
 * Shows the chat screen for one conversation. The back-stack entry is decoded into a ChatRoute,
 * whose conversation id and focus message id go to ChatScreen along with a back action handled by
 * appNav.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.ChatScreen

/** 聊天页 */
internal class ChatPage(
    private val graph: AppGraph,
    private val nav: NavHostController,
    private val appNav: AppNav,
) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // toRoute decodes the entry's arguments, so this page must only be registered for a
        // ChatRoute destination.
        val route: ChatRoute = entry.toRoute()
        ChatScreen(
            graph = graph,
            conversationId = route.conversationId,
            // 返回回调随 nav / appNav 变化重建
            onBack = remember(nav, appNav) { { appNav.back() } },
            focusMessageId = route.focusMessageId,
        )
    }
}
