/*
 * Navigation destination that renders the announcements screen with the shared app graph.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.space.AnnouncementsScreen

// 公告。
class AnnouncementsPage(private val graph: AppGraph) {
    /**
     * Callable only where an AnimatedContentScope is in context, such as a Navigation Compose
     * destination's content lambda; nothing is read from the entry.
     */
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        AnnouncementsScreen(graph = graph)
    }
}
