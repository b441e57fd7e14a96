/*
 * Navigation destination for a group's task list: the conversation id is decoded from the entry's
 * typed route and passed with the app graph to the screen.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.tasks.GroupTasksScreen

class GroupTasksPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // The route is not remembered, so it is decoded again on each composition of this page.
        val route: GroupTasksRoute = entry.toRoute<GroupTasksRoute>()
        GroupTasksScreen(graph = graph, conversationId = route.conversationId)
    }
}
