/*
 * Wraps Tabs as a navigation destination, passing it both the graph and the NavHostController that
 * were supplied when the page was constructed.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ink.kuke.chat.core.AppGraph

internal class TabsPage(private val graph: AppGraph, private val nav: NavHostController) {
  @Composable
  context(_: AnimatedContentScope)
  operator fun invoke(entry: NavBackStackEntry) {
    Tabs(graph, nav)
  }
}
