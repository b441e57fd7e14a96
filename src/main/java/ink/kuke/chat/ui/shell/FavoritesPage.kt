/*
 * Navigation destination for favorites; it renders the favorites screen with the shared app graph
 * and reads no arguments from the back-stack entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.space.FavoritesScreen

// 收藏。
class FavoritesPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        FavoritesScreen(graph = graph)
    }
}
