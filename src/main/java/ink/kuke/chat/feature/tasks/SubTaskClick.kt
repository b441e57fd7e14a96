package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Click handler for a sub-task row; forwards its captured state to [toggleSubTask]. */
class SubTaskClick(
    private val item: TaskItem,
    private val view: View,
    private val api: TaskApi,
    private val scope: CoroutineScope,
    private val pending: MutableState<Set<Int>>,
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
