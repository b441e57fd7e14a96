/*
 * Navigation destination for the to-do list; it shows the tasks screen with the shared app graph
 * and takes no arguments from the entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.tasks.TasksScreen

// 待办。
class TasksPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        TasksScreen(graph = graph)
    }
}
