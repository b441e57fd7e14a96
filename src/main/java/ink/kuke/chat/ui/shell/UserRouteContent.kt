/*
 * Opens the user screen for the userId decoded from the typed UserRoute in the back stack entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.user.UserScreen

@Composable
internal fun UserRouteContent(graph: AppGraph, entry: NavBackStackEntry) {
    UserScreen(graph, entry.toRoute<UserRoute>().userId)
}
