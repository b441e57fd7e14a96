package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.Composable

internal class TasksScreenLambda26(
    private val tasks: List<Any?>,
    private val expanded: Set<Any?>,
    private val counts: Map<Any?, Any?>,
    private val dayTasks: Map<Any?, Any?>,
    private val onToggle: (Any?) -> Any?,
    private val onDelete: (Any?) -> Any?,
    private val onOpen: (Any?) -> Any?,
    private val changed: Int,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Arguments follow tasksScreenLambda26's parameter order. The three callbacks share a
        // type, so swapping them still compiles.
        tasksScreenLambda26(tasks, expanded, counts, dayTasks, onToggle, onDelete, onOpen)
    }
}
