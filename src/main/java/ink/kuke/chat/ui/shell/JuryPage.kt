/*
 * Renders JuryScreen from the held AppGraph; like the bot list page, it decodes no route arguments
 * from the entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.jury.JuryScreen

class JuryPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) = JuryScreen(graph)
}
