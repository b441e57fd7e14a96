/*
 * Navigation destination for the group Plus feature page; it decodes GroupPlusRoute from the
 * back-stack entry and forwards its conversation id and reason to the screen, together with the
 * app graph.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.groupplus.GroupPlusScreen

// 群聊 Plus 功能页。
class GroupPlusPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // Both fields come straight from the route the caller navigated with; nothing here checks
        // them or supplies defaults.
        val route: GroupPlusRoute = entry.toRoute<GroupPlusRoute>()
        GroupPlusScreen(
            graph = graph,
            conversationId = route.conversationId,
            reason = route.reason,
        )
    }
}
