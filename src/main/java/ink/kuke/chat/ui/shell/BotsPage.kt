/*
 * Renders the bot list screen from the held AppGraph; no route arguments are decoded from the back
 * stack entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.bots.BotsScreen

class BotsPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) = BotsScreen(graph)
}
