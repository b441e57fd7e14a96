/*
 * Renders the intimacy screen for the friend whose id is decoded from the typed IntimacyRoute in
 * the back stack entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.user.IntimacyScreen

@Composable
internal fun IntimacyRouteContent(graph: AppGraph, entry: NavBackStackEntry) {
    IntimacyScreen(graph, entry.toRoute<IntimacyRoute>().friendId)
}
