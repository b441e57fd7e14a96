/*
 * Renders NotificationCategoryScreen for a back-stack entry after rebuilding the typed
 * NotificationCategoryRoute from that entry's arguments. The screen receives the graph and the
 * route's category value.
 */
package ink.kuke.chat.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.contacts.NotificationCategoryScreen

internal class NotificationCategoryPage(private val graph: AppGraph) {
  @Composable
  context(_: AnimatedContentScope)
  operator fun invoke(entry: NavBackStackEntry) {
    // Decode the typed route from the entry's arguments and the destination's argument types.
    val arguments = entry.arguments ?: Bundle()
    // Maps each declared argument name to its NavType, which decodeArguments uses to read each
    // value back out of the bundle.
    val typeMap: Map<String, NavType<*>> = entry.destination.arguments.mapValues { it.value.type }
    val key = NotificationCategoryRoute.serializer().decodeArguments(arguments, typeMap).category
    NotificationCategoryScreen(graph, key)
  }
}
