/*
 * Turns the task editor's Compose state into a create-task request and reports the outcome back
 * through that same state. TaskEditorSubmit holds every state object, so it can be passed wherever
 * a `() -> Unit` click handler is expected. Each call hands them to submitTask, which reads their
 * values at that moment. submitTask checks its guards synchronously and marks the editor busy. It
 * then builds the JSON body and calls TaskApi.create in a coroutine on the given scope, writing
 * the outcome back into the error and submitting states or handing the created task to onCreated.
 */
package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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
     * Passes the state objects themselves, not their values, so edits made after construction are
     * still picked up.
     */
    override fun invoke() {
        submitTask(scope, conversationId, submitting, error, api, parentId, title, description, priority, groupId, due,
            remind, assigneeIds, watcherIds, sendToConversation, view, onCreated)
    }
}

/**
 * Creates the task the editor holds (POST /tasks). The reminder goes out only with a due time, as
 * the due time less [remind] minutes. [submitting] stays set after a success so the button cannot
 * create twice; a failure clears it and shows the reason in [error].
 */
internal fun submitTask(
    scope: CoroutineScope,
    conversationId: MutableState<Long?>,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    api: TaskApi,
    parentId: Long?,
    title: MutableState<String>,
    description: MutableState<String>,
    priority: MutableState<String>,
    groupId: MutableState<Long?>,
    due: MutableState<LocalDateTime?>,
    remind: MutableState<Int?>,
    assigneeIds: MutableState<Set<Long>>,
    watcherIds: MutableState<Set<Long>>,
    sendToConversation: MutableState<Boolean>,
    view: View,
    onCreated: (TaskItem) -> Unit,
) {
    // Without a conversation nothing happens: no error is shown and submitting stays false.
    val cid = conversationId.value ?: return
    // A blank title or a request already in flight makes the call a no-op, so repeated taps send
    // at most one request.
    if (title.value.isBlank() || submitting.value) return
    // Clears the previous failure message before a new attempt.
    error.value = null
    // Set synchronously, before the coroutine starts, so a second tap arriving before launch runs
    // already sees the busy flag.
    submitting.value = true
    scope.launch {
        // Any exception from create is caught here and routed to onFailure instead of escaping the
        // coroutine.
        runCatching {
            api.create(
                buildJsonObject {
                    put("conversation_id", cid)
                    put("title", title.value.trim())
                    put("description", description.value.trim())
                    put("priority", priority.value)
                    // An unset group leaves the key out entirely rather than sending null;
                    // parent_id below follows the same rule.
                    groupId.value?.let { put("group_id", it) }
                    if (parentId != null) put("parent_id", parentId)
                    due.value?.let { d ->
                        put("due_at", d.toApiTime())
                        // Example: due 18:00 with remind 30 gives remind_at 17:30 local time,
                        // converted to an instant by toApiTime.
                        remind.value?.let { put("remind_at", d.minusMinutes(it.toLong()).toApiTime()) }
                    }
                    // Sets become JSON arrays of numbers; an empty set still sends an empty array.
                    put("assignee_ids", JsonArray(assigneeIds.value.map { JsonPrimitive(it) }))
                    put("watcher_ids", JsonArray(watcherIds.value.map { JsonPrimitive(it) }))
                    put("send_to_conversation", sendToConversation.value)
                },
            )
        }.onSuccess {
            Haptics.confirm(view)
            // Receives the TaskItem returned by the server.
            onCreated(it)
        }.onFailure {
            Haptics.reject(view)
            // Shows the text produced by userMessage for the caught exception.
            error.value = it.userMessage()
            submitting.value = false
        }
    }
}
