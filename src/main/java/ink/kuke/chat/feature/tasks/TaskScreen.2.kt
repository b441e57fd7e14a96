package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/* ---------------- Screen ---------------- */
@Composable
fun TaskScreen(taskId: Long? = null, groupId: Long? = null) {
    val c = KcTheme.colors
    val api: TaskApi = rememberTasks()
    val scope = rememberCoroutineScope()
    val nav: AppNav = rememberAppNav()
    val view = LocalView.current

    var item by remember { mutableStateOf<TaskItem?>(null) }
    var comments by remember { mutableStateOf<List<TaskComment>>(emptyList()) }
    var activities by remember { mutableStateOf<List<TaskActivity>>(emptyList()) }
    var tasks by remember { mutableStateOf<List<TaskItem>>(emptyList()) }
    var members by remember { mutableStateOf<List<User>>(emptyList()) }
    var groupDefs by remember { mutableStateOf<List<TaskGroupDef>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    var commentText by remember { mutableStateOf("") }
    var posting by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<String?>(null) }
    var showActivity by remember { mutableStateOf(false) }
    var editingTitle by remember { mutableStateOf(false) }
    var titleDraft by remember { mutableStateOf("") }
    // Local "done" value shown until the server confirms the change; reset on failure
    var optimisticDone by remember { mutableStateOf<Boolean?>(null) }

    // Runs an action; on success clears the error and bumps the reload tick, on failure rolls back
    fun run(block: suspend () -> Unit) {
        scope.launch {
            runCatching { block() }
                .onSuccess {
                    actionError = null
                    // Triggers the detail reload keyed on tick.
                    tick++
                }
                .onFailure {
                    actionError = userMessage(it)
                    // Clearing the override makes the checkbox row fall back to the server's value
                    // of current.done.
                    optimisticDone = null
                    Haptics.reject(view)
                }
        }
    }

    // Does nothing when taskId is null.
    fun patch(build: JsonObjectBuilder.() -> Unit) {
        taskId?.let { id ->
            run { api.update(id, buildJsonObject(build)) }
        }
    }

    // Reruns whenever an action bumps tick, so every successful change reloads the task, its
    // comments and its activity from the server.
    LaunchedEffect(taskId, tick) {
        if (taskId == null) return@LaunchedEffect
        runCatching { api.detail(taskId) }
            .onSuccess { d ->
                item = d.task
                comments = d.comments
                activities = d.activities
                // The optimistic value is dropped only once fresh server data has arrived, so a
                // toggled state does not flicker back while the reload is in flight.
                optimisticDone = null
                loadError = null
            }
            .onFailure { loadError = userMessage(it) }
        // Set after both outcomes. A failed reload keeps the previously shown task and only adds
        // the load error.
        loading = false
    }
    LaunchedEffect(groupId) {
        if (groupId != null) {
            // A failed membership load is ignored, and members and groupDefs stay empty.
            runCatching { api.membership(groupId) }.onSuccess {
                // Related users are appended only when their id is not already among the members.
                // For example, member ids [1, 2] with related ids [2, 3] give [1, 2, 3].
                members = membersWith(it.members, it.related)
                groupDefs = it.groupOptions
            }
        }
    }

    Column(Modifier.fillMaxSize().background(c.bg).imePadding().verticalScroll(rememberScrollState())) {
        loadError?.let { Text(it, Modifier.padding(14.dp)) }
        actionError?.let { Text(it, Modifier.padding(14.dp)) }

        // Until the first successful detail load, only error text is shown.
        item?.let { current ->
            val done = optimisticDone ?: current.done

            if (editingTitle) {
                Row(Modifier.padding(14.dp)) {
                    BasicTextField(titleDraft, { titleDraft = it }, Modifier.weight(1f))
                    // The editor closes before the request is sent. A failure shows actionError,
                    // and the next successful reload restores the server's title.
                    TextButton(onClick = {
                        val title = titleDraft.trim()
                        editingTitle = false
                        patch { put("title", title) }
                    }) { Text("保存") }
                }
            } else {
                Text(current.title, Modifier.padding(14.dp).clickable {
                    titleDraft = current.title
                    editingTitle = true
                })
            }

            Row(Modifier.fillMaxWidth().clickable {
                // Computed from the displayed value, which includes any pending optimistic value,
                // so quick repeated taps alternate from what the user last saw.
                val next = !done
                optimisticDone = next
                // A confirm haptic when marking the task done, a lighter tick when marking it not
                // done.
                if (!done) {
                    Haptics.confirm(view)
                } else {
                    Haptics.tick(view)
                }
                // Uses current.id rather than taskId, so this still runs when the screen was
                // opened without a taskId.
                run { api.update(current.id, buildJsonObject { put("done", next) }) }
            }.padding(14.dp)) {
                Text(if (done) "已完成" else "未完成")
            }

            Divider()

            comments.forEach { comment -> Text(comment.body, Modifier.padding(14.dp)) }

            Row(Modifier.padding(14.dp)) {
                BasicTextField(commentText, { commentText = it }, Modifier.weight(1f))
                // posting stays true until the request finishes, which prevents double submission
                // of the same comment.
                TextButton(enabled = !posting, onClick = {
                    val text = commentText.trim()
                    taskId?.let { id ->
                        posting = true
                        scope.launch {
                            runCatching { api.comment(id, text) }
                                .onSuccess {
                                    // The draft is cleared only on success, so the text survives a
                                    // failed post.
                                    commentText = ""
                                    tick++
                                }
                                .onFailure {
                                    actionError = userMessage(it)
                                    Haptics.reject(view)
                                }
                            // Reached after success or failure, re-enabling the send button.
                            posting = false
                        }
                    }
                }) { Text("发送") }
            }

            Divider()

            TextButton(onClick = { showActivity = !showActivity }) { Text("动态") }
            if (showActivity) {
                activities.forEach { activity -> Text(activity.text, Modifier.padding(14.dp)) }
            }

            TextButton(onClick = { confirm = "删除此任务？" }) { Text("删除") }

            confirm?.let { message ->
                AlertDialog(
                    onDismissRequest = { confirm = null },
                    text = { Text(message) },
                    confirmButton = {
                        TextButton(onClick = {
                            confirm = null
                            scope.launch {
                                // The dialog is already closed by this point. The screen leaves
                                // only when deletion succeeds, and a failure keeps the task
                                // visible with an error.
                                runCatching { api.delete(current.id) }
                                    .onSuccess {
                                        Haptics.confirm(view)
                                        nav.back()
                                    }
                                    .onFailure {
                                        actionError = userMessage(it)
                                        Haptics.reject(view)
                                    }
                            }
                        }) { Text("删除") }
                    },
                    dismissButton = { TextButton(onClick = { confirm = null }) { Text("取消") } },
                )
            }
        }
    }
}

// Appends the users from extra that are not already in members
private fun membersWith(members: List<User>, extra: List<User>): List<User> =
    members + extra.filter { e -> members.none { it.id == e.id } }

/**
 * A 1dp rule inset 14dp from the start edge, matching the row padding.
 */
@Composable
private fun Divider() {
    Box(
        Modifier.fillMaxWidth()
            .padding(start = 14.dp)
            .height(1.dp)
            .background(KcTheme.colors.border)
    )
}
