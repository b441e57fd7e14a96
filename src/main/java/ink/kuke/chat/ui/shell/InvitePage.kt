/*
 * Opens the invite screen with the token decoded from the back stack entry's InviteRoute, so the
 * screen receives the token through navigation arguments alongside the AppGraph.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.invite.InviteScreen

// ─── 邀请页 ───
class InvitePage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        val route = entry.toRoute<InviteRoute>()
        InviteScreen(graph, route.token)
    }
}
