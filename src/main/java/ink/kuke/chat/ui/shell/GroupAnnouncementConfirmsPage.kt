/*
 * Renders AnnouncementConfirmsScreen for one group announcement, using the conversation and
 * announcement ids decoded from the back stack entry's route together with the AppGraph.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.groupannouncement.AnnouncementConfirmsScreen

class GroupAnnouncementConfirmsPage(private val graph: AppGraph) {
    /**
     * The AnimatedContentScope context means this can only be called where such a scope is
     * present, as inside a navigation destination's content.
     */
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        val route = entry.toRoute<GroupAnnouncementConfirmsRoute>()
        AnnouncementConfirmsScreen(graph, route.conversationId, route.announcementId)
    }
}
