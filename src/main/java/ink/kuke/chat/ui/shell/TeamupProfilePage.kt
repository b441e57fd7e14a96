/*
 * Shows one team-up profile by decoding the back-stack entry into a TeamupProfileRoute and passing
 * its profile id with the AppGraph to TeamupProfileScreen.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.teamup.TeamupProfileScreen

/** 组队资料页 */
internal class TeamupProfilePage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // The entry must come from a TeamupProfileRoute destination so that toRoute can decode it.
        val route: TeamupProfileRoute = entry.toRoute()
        TeamupProfileScreen(graph = graph, profileId = route.profileId)
    }
}
