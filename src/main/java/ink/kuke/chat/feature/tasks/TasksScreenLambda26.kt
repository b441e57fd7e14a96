package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.Composer

internal class TasksScreenLambda26(
    private val tasks: List<Any?>,
    private val expanded: Set<Any?>,
    private val counts: Map<Any?, Any?>,
    private val dayTasks: Map<Any?, Any?>,
    private val onToggle: (Any?) -> Any?,
    private val onDelete: (Any?) -> Any?,
    private val onOpen: (Any?) -> Any?,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, force: Int) {
        // Arguments follow tasksScreenLambda26's parameter order. The three callbacks share a
        // type, so swapping them still compiles.
        tasksScreenLambda26(tasks, expanded, counts, dayTasks, onToggle, onDelete, onOpen, changed, composer, force)
    }
}
