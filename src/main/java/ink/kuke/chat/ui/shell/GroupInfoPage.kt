/*
 * Renders GroupInfoScreen for the conversation whose id is decoded from the back stack entry's
 * GroupInfoRoute.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.group.GroupInfoScreen

/** 群信息。 */
class GroupInfoPage(private val graph: AppGraph) {
    /**
     * Callers must supply an AnimatedContentScope, as a navigation destination's content does; the
     * body itself does not read it.
     */
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        val route = entry.toRoute<GroupInfoRoute>()
        GroupInfoScreen(graph, route.conversationId)
    }
}
