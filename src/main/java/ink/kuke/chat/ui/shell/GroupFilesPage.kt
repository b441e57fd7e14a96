/*
 * Renders the group files screen for one conversation, whose id is decoded from the back stack
 * entry and passed along with the held AppGraph.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.groupfiles.GroupFilesScreen

/** 群共享文件。 */
class GroupFilesPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // Only conversationId is read from the decoded route.
        val route = entry.toRoute<GroupFilesRoute>()
        GroupFilesScreen(graph, route.conversationId)
    }
}
