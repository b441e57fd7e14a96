/*
 * Renders the team-up screen from the AppGraph, taking nothing from the back-stack entry; the
 * context parameter limits calls to an AnimatedContentScope.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.teamup.TeamupScreen

/** 组队页 */
internal class TeamupPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        TeamupScreen(graph)
    }
}
