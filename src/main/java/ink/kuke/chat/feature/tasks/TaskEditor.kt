package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDateTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskEditorSheet(
    graph: AppGraph,
    conversationId: Long?,
    parentId: Long?,
    groupId: Long?,
    onDismiss: () -> Unit,
    onCreated: (TaskItem) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val api = remember { TaskApi(graph.api) }
    val session by graph.session.session.collectAsState()
    val me = session?.user
    val conversations by graph.conversations.items.collectAsState()
    // Recomputed only when the conversation list changes.
    val groups = remember(conversations) { conversations.filter { it.isGroup } }

    // Starts at the fixed conversation, or else the first group. It is read only once, so groups
    // that arrive later never fill it; while it stays null, submitting is disabled.
    var selectedConversationId by remember { mutableStateOf(conversationId ?: groups.firstOrNull()?.id) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("normal") }
    var dueAt by remember { mutableStateOf<LocalDateTime?>(null) }
    var remindBefore by remember { mutableStateOf<Int?>(null) }
    // When signed in, the creator is preselected as assignee.
    var assignees by remember { mutableStateOf(setOfNotNull(me?.id)) }
    var watchers by remember { mutableStateOf(emptySet<Long>()) }
    var taskGroupId by remember { mutableStateOf(groupId) }
    // By default only top-level tasks are posted to the conversation; subtasks are not.
    var sendMessage by remember { mutableStateOf(parentId == null) }
    var taskGroups by remember { mutableStateOf<List<TaskGroupDef>>(emptyList()) }
    var memberOptions by remember { mutableStateOf<List<User>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf<String?>(null) }

    // A failed load is ignored, so the group picker offers only the default group.
    LaunchedEffect(Unit) {
        runCatching { api.groups() }.onSuccess { taskGroups = it }
    }
    // Runs again whenever the chosen conversation changes. A failed load leaves the previous
    // member list in place and shows no error.
    LaunchedEffect(selectedConversationId) {
        val id = selectedConversationId ?: return@LaunchedEffect
        runCatching { api.members(id) }.onSuccess { memberOptions = it }
    }

    val canSubmit = title.isNotBlank() && selectedConversationId != null && !submitting

    fun submit() {
        // Repeats the null check from canSubmit so the id can be used as non-null below.
        val cid = selectedConversationId ?: return
        error = null
        // This is reset only on failure. After a successful create it stays true, so the button
        // cannot send a second create.
        submitting = true
        scope.launch {
            runCatching {
                api.create(
                    buildJsonObject {
                        put("conversation_id", cid)
                        // canSubmit requires a non-blank title, so the trimmed title is never
                        // empty.
                        put("title", title.trim())
                        put("description", description.trim())
                        put("priority", priority)
                        // taskGroupId is a delegated state var, so it cannot be smart-cast after
                        // the null check.
                        if (taskGroupId != null) put("group_id", taskGroupId!!)
                        if (parentId != null) put("parent_id", parentId)
                        val due = dueAt
                        if (due != null) {
                            put("due_at", due.toApiTime())
                            val remind = remindBefore
                            // The reminder is the due time minus remindBefore minutes; for
                            // example, due 10:00 with 30 gives 09:30. It is sent only when a due
                            // time is set.
                            if (remind != null) put("remind_at", due.minusMinutes(remind.toLong()).toApiTime())
                        }
                        put("assignee_ids", JsonArray(assignees.map { JsonPrimitive(it) }))
                        put("watcher_ids", JsonArray(watchers.map { JsonPrimitive(it) }))
                        put("send_to_conversation", sendMessage)
                    },
                )
            }.onSuccess {
                Haptics.confirm(view)
                onCreated(it)
            }.onFailure {
                Haptics.reject(view)
                error = it.userMessage()
                submitting = false
            }
        }
    }

    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.panel,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                placeholder = { Text("标题", style = type.body) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                placeholder = { Text("描述", style = type.body) },
                modifier = Modifier.fillMaxWidth(),
            )
            SheetRow(
                "群聊",
                groups.firstOrNull { it.id == selectedConversationId }?.name() ?: "无",
                enabled = conversationId == null,
            ) { picker = "conversation" }
            SheetRow("负责人", memberSummary(memberOptions, assignees)) { picker = "assignees" }
            SheetRow("关注人", memberSummary(memberOptions, watchers)) { picker = "watchers" }
            // A null id, or one missing from the loaded groups, shows as the default group.
            SheetRow("分组", taskGroups.firstOrNull { it.id == taskGroupId }?.name ?: "默认分组") { picker = "group" }
            SheetRow("截止时间", dueAt?.toString() ?: "无") { picker = "due" }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "发送到群聊",
                    color = colors.text,
                    style = type.body,
                    modifier = Modifier.weight(1f),
                )
                Switch(checked = sendMessage, onCheckedChange = { sendMessage = it })
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = type.body) }
            Button(
                onClick = { submit() },
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("创建", style = type.body)
            }
        }
    }

    // Pickers are shown on top of the sheet, selected by the current picker key.
    when (picker) {
        "conversation" -> ChoiceDialog(
            "选择群聊",
            groups.map { it.id to it.name() },
            selectedConversationId,
            {
                // Picked members belong to the old conversation, so assignees go back to just the
                // current user and watchers are cleared. The member list reloads through the
                // effect keyed on this id.
                selectedConversationId = it
                assignees = setOfNotNull(me?.id)
                watchers = emptySet()
                picker = null
            },
            { picker = null },
        )
        "due" -> DuePickerDialog(
            dueAt,
            remindBefore,
            {
                dueAt = it.due
                remindBefore = it.remindMinutes
                picker = null
            },
            { picker = null },
        )
        "assignees" -> MemberPickDialog(
            "负责人",
            memberOptions,
            assignees,
            {
                assignees = it
                picker = null
            },
            { picker = null },
        )
        "watchers" -> MemberPickDialog(
            "关注人",
            memberOptions,
            watchers,
            {
                watchers = it
                picker = null
            },
            { picker = null },
        )
        "group" -> ChoiceDialog(
            "分组",
            listOf<Pair<Long?, String>>(null to "默认分组") + taskGroups.map { it.id to it.name },
            taskGroupId,
            {
                taskGroupId = it
                picker = null
            },
            { picker = null },
        )
    }
}

fun memberSummary(members: List<User>, ids: Set<Long>): String {
    if (ids.isEmpty()) return "无"
    // Ids not found in the loaded members still show as "用户 <id>".
    val names = ids.map { id -> members.firstOrNull { it.id == id }?.displayName ?: "用户 $id" }
    // With more than two names, the first two are shown plus a count. For example, three ids give
    // "A、B 等 3 人". The order follows the set's iteration.
    if (names.size <= 2) return names.joinToString("、")
    return names.take(2).joinToString("、") + " 等 ${names.size} 人"
}

@Composable
fun SheetRow(
    label: String,
    value: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.panelMuted)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.muted, style = KcTheme.type.body)
        Text(
            value,
            color = colors.text,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = KcTheme.type.body,
        )
    }
}
