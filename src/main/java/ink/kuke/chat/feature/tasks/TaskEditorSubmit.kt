package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

/** Callback object that forwards the task editor's state to [submit] when invoked. */
class TaskEditorSubmit(
    private val scope: CoroutineScope,
    private val conversationId: MutableState<Long?>,
    private val submitting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: TaskApi,
    private val parentId: Long?,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val priority: MutableState<String>,
    private val groupId: MutableState<Long?>,
    private val due: MutableState<LocalDateTime?>,
    private val remind: MutableState<Int?>,
    private val assigneeIds: MutableState<Set<Long>>,
    private val watcherIds: MutableState<Set<Long>>,
    private val sendToConversation: MutableState<Boolean>,
    private val view: View,
    private val onCreated: (TaskItem) -> Unit,
) : () -> Unit {
    /**
     * Passes the state holders themselves, not their current values, so nothing is captured when
     * this object is built and submit receives whatever the editor holds at the moment of the
     * call.
     */
    override fun invoke() {
        submit(scope, conversationId, submitting, error, api, parentId, title, description, priority, groupId, due,
            remind, assigneeIds, watcherIds, sendToConversation, view, onCreated)
    }
}
