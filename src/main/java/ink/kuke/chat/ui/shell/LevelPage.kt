/*
 * Renders the level screen from the shared AppGraph, ignoring the back-stack entry; it can only be
 * invoked inside an AnimatedContentScope such as a navigation destination.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.level.LevelScreen

/** 等级页 */
internal class LevelPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        LevelScreen(graph)
    }
}
