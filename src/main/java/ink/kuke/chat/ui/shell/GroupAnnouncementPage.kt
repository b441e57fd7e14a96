/*
 * Navigation destination for a single group announcement: it decodes the typed route from the
 * back-stack entry and passes its conversation and announcement ids to the detail screen.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.groupannouncement.AnnouncementDetailScreen

class GroupAnnouncementPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // toRoute rebuilds GroupAnnouncementRoute from the entry's saved arguments, so the entry
        // is expected to come from a destination registered for that route type.
        val route: GroupAnnouncementRoute = entry.toRoute<GroupAnnouncementRoute>()
        AnnouncementDetailScreen(
            graph = graph,
            conversationId = route.conversationId,
            announcementId = route.announcementId,
        )
    }
}
