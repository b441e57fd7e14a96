/*
 * Renders the ranking screen from the AppGraph alone, so every entry for this destination shows
 * the same content, and it is invoked within an AnimatedContentScope.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.level.RankingScreen

/** 排行页 */
internal class RankingPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        RankingScreen(graph)
    }
}
