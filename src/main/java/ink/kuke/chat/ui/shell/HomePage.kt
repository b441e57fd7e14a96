/*
 * Renders the home screen from the shared AppGraph; nothing is read from the back-stack entry, and
 * the call must run inside an AnimatedContentScope.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.home.HomeScreen

/** 首页 */
internal class HomePage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        HomeScreen(graph)
    }
}
