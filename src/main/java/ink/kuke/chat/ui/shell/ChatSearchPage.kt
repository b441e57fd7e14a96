/*
 * Opens the search screen for one conversation: the conversation id and the query text are decoded
 * from the back stack entry's route and passed with the AppGraph.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.search.ChatSearchScreen

/** 搜索详情。 */
class ChatSearchPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        val route = entry.toRoute<ChatSearchRoute>()
        ChatSearchScreen(graph, route.conversationId, route.query)
    }
}
