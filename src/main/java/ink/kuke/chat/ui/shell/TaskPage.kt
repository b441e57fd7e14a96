/*
 * Navigation destination for one task, identified by the taskId carried in the TaskRoute decoded
 * from the back-stack entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.tasks.TaskScreen

// 单个任务页。
class TaskPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        // The id reaches TaskScreen unchanged; it is not checked here.
        val route: TaskRoute = entry.toRoute<TaskRoute>()
        TaskScreen(graph = graph, taskId = route.taskId)
    }
}
