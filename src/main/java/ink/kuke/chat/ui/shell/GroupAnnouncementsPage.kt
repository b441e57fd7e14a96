/*
 * Navigation destination listing a group's announcements; it reads the conversation id from the
 * typed route on the back-stack entry and hands it to the list screen.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.groupannouncement.AnnouncementListScreen

// 群公告列表。
class GroupAnnouncementsPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // Decoded from the entry's arguments, so the id is whatever was passed when navigating
        // here.
        val route: GroupAnnouncementsRoute = entry.toRoute<GroupAnnouncementsRoute>()
        AnnouncementListScreen(graph = graph, conversationId = route.conversationId)
    }
}
