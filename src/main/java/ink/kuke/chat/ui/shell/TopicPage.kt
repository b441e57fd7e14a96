/*
 * Shows a single topic by decoding the back-stack entry into a TopicRoute and handing its name and
 * the AppGraph to TopicScreen.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.feed.TopicScreen

/** 话题页 */
internal class TopicPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // The decode only works on entries of a TopicRoute destination.
        val route: TopicRoute = entry.toRoute()
        TopicScreen(graph = graph, name = route.name)
    }
}
