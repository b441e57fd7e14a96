/*
 * Zero-argument callback that passes the captured activity's task id to onOpen.
 */
package ink.kuke.chat.feature.tasks

internal class ActivityOpenAction(private val onOpen: (Long) -> Unit, private val activity: TaskActivity) : () -> Unit {
    override operator fun invoke() {
        onOpen(activity.taskId)
    }
}
