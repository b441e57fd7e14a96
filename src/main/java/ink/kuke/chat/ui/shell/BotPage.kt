/*
 * Shows the screen for one bot, passing the held AppGraph and the bot id read from the back stack
 * entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.bots.BotScreen

class BotPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // toRoute decodes the entry's saved navigation arguments into a BotRoute, from which only
        // botId is used.
        val route = entry.toRoute<BotRoute>()
        BotScreen(graph, route.botId)
    }
}
