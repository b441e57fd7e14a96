/*
 * Acts as a (TaskItem) -> Unit callback that closes over shared task state and delegates every
 * invocation to toggle with that state.
 */
package ink.kuke.chat.feature.tasks

private class TaskToggle6(
    private val optimistic: androidx.compose.runtime.snapshots.SnapshotStateMap<kotlin.Long, kotlin.Boolean>,
    private val view: android.view.View,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: ink.kuke.chat.feature.tasks.TaskApi,
    private val error: androidx.compose.runtime.MutableState<kotlin.String?>,
    private val tick: androidx.compose.runtime.MutableIntState,
) : (ink.kuke.chat.feature.tasks.TaskItem) -> Unit {

    override fun invoke(task: ink.kuke.chat.feature.tasks.TaskItem) {
        // Nothing is stored per call; the task alone varies between invocations.
        toggle(optimistic, view, scope, api, error, tick, task)
    }
}
