package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler for a sub-task row; forwards its captured state to [toggleSubTask]. */
class SubTaskClick(
    private val item: TaskItem,
    private val view: View,
    private val api: TaskApi,
    private val scope: CoroutineScope,
    private val pending: MutableState<Set<Long>>,
    private val counter: MutableIntState,
    private val message: MutableState<String?>
) : () -> Unit {
    /**
     * Every click passes the same captured item, view, API, scope and shared state holders, so
     * repeated clicks update the same pending set, counter and message.
     */
    override fun invoke() {
        toggleSubTask(item, view, api, scope, pending, counter, message)
    }
}

/**
 * Flips a subtask's done state. [pending] holds the subtasks whose request is still running, so a
 * second tap on the same row waits for the first; success bumps [counter] so the list reloads, a
 * failure lands in [message].
 */
internal fun toggleSubTask(
    item: TaskItem,
    view: View,
    api: TaskApi,
    scope: CoroutineScope,
    pending: MutableState<Set<Long>>,
    counter: MutableIntState,
    message: MutableState<String?>,
) {
    if (item.id in pending.value) return
    pending.value = pending.value + item.id
    if (!item.completed) Haptics.confirm(view) else Haptics.tick(view)
    scope.launch {
        runCatching { completeSubTask(api, item) }
            .onSuccess { counter.intValue++ }
            .onFailure {
                message.value = it.userMessage()
                Haptics.reject(view)
            }
        pending.value = pending.value - item.id
    }
}
