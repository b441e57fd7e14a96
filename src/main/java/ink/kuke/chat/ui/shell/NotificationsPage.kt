/*
 * Wraps NotificationsScreen as a navigation destination, rendering it with the graph supplied at
 * construction whenever the page is invoked within an animated content scope.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.contacts.NotificationsScreen

internal class NotificationsPage(private val graph: AppGraph) {
  @Composable
  context(_: AnimatedContentScope)
  operator fun invoke(entry: NavBackStackEntry) {
    NotificationsScreen(graph)
  }
}
