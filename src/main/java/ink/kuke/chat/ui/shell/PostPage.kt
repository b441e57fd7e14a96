/*
 * Renders PostScreen for a back-stack entry after rebuilding the typed PostRoute from that entry's
 * arguments. The screen receives the graph and the route's postId.
 */
package ink.kuke.chat.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.feed.PostScreen

internal class PostPage(private val graph: AppGraph) {
  @Composable
  context(_: AnimatedContentScope)
  operator fun invoke(entry: NavBackStackEntry) {
    // Decode the typed route from the entry's arguments and the destination's argument types.
    val arguments = entry.arguments ?: Bundle()
    // Maps each declared argument name to its NavType, which decodeArguments uses to read each
    // value back out of the bundle.
    val typeMap: Map<String, NavType<*>> = entry.destination.arguments.mapValues { it.value.type }
    PostScreen(
      graph,
      PostRoute.serializer().decodeArguments(arguments, typeMap).postId,
    )
  }
}
