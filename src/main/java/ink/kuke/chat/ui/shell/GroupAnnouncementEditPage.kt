/*
 * Renders AnnouncementEditorScreen for the conversation and announcement ids decoded from the back
 * stack entry's GroupAnnouncementEditRoute, with the AppGraph passed through.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.groupannouncement.AnnouncementEditorScreen

class GroupAnnouncementEditPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // The same two ids as the confirms page, but decoded into the edit route type.
        val route = entry.toRoute<GroupAnnouncementEditRoute>()
        AnnouncementEditorScreen(graph, route.conversationId, route.announcementId)
    }
}
