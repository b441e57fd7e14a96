/*
 * Builds a modal bottom sheet for creating a task. Each form field lives in remembered state. Task
 * groups load once, and the member list reloads whenever the selected conversation changes. All
 * state holders go to TaskEditorSheetContent, which draws the form. Picker dialogs are drawn
 * outside the sheet and chosen by a string key in picker state; confirming a dialog writes its
 * field and clears the key. memberSummary turns chosen member ids into display text, and SheetRow
 * is a tappable label-and-value row.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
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
import ink.kuke.chat.ui.theme.KcTheme
import java.time.LocalDateTime

/**
 * conversationId preselects the target conversation, and groupId seeds the task group; a null
 * parentId turns on the send-message flag by default.
 */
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
    // Recomputed only when the conversation list changes; only group conversations are offered in
    // the conversation picker.
    val groups = remember(conversations) { conversations.filter { it.isGroup } }

    // The initial value is computed once, so later changes to conversationId or to the group list
    // do not reselect a conversation.
    val selectedConversationIdState = remember { mutableStateOf(conversationId ?: groups.firstOrNull()?.id) }
    var selectedConversationId by selectedConversationIdState
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val descriptionState = remember { mutableStateOf("") }
    val priorityState = remember { mutableStateOf("normal") }
    val dueAtState = remember { mutableStateOf<LocalDateTime?>(null) }
    var dueAt by dueAtState
    val remindBeforeState = remember { mutableStateOf<Int?>(null) }
    var remindBefore by remindBeforeState
    // Preselects the signed-in user as an assignee; with no session user, setOfNotNull yields an
    // empty set.
    val assigneesState = remember { mutableStateOf(setOfNotNull(me?.id)) }
    var assignees by assigneesState
    val watchersState = remember { mutableStateOf(emptySet<Long>()) }
    var watchers by watchersState
    val taskGroupIdState = remember { mutableStateOf(groupId) }
    var taskGroupId by taskGroupIdState
    val sendMessageState = remember { mutableStateOf(parentId == null) }
    val taskGroupsState = remember { mutableStateOf<List<TaskGroupDef>>(emptyList()) }
    var taskGroups by taskGroupsState
    val memberOptionsState = remember { mutableStateOf<List<User>>(emptyList()) }
    var memberOptions by memberOptionsState
    val errorState = remember { mutableStateOf<String?>(null) }
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // Null means no dialog is open; other values match the keys handled by the when block below.
    val pickerState = remember { mutableStateOf<String?>(null) }
    var picker by pickerState

    // Runs once when the sheet enters composition; a failed load is ignored, so the group picker
    // then offers only the null default entry.
    LaunchedEffect(Unit) {
        runCatching { api.groups() }.onSuccess { taskGroups = it }
    }
    // Restarts and cancels the previous load on every conversation change; a null id skips
    // loading, and a failed load leaves memberOptions unchanged.
    LaunchedEffect(selectedConversationId) {
        val id = selectedConversationId ?: return@LaunchedEffect
        runCatching { api.members(id) }.onSuccess { memberOptions = it }
    }

    // A title of only spaces, a missing conversation or an in-flight submit all disable
    // submitting.
    val canSubmit = title.isNotBlank() && selectedConversationId != null && !submitting

    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.panel,
    ) {
        // Arguments are positional, so their order must match the parameter order of
        // TaskEditorSheetContent; passing state holders lets the content both read and write each
        // field.
        TaskEditorSheetContent(
            parentId, type, colors, scope, api, view, onCreated, canSubmit, groups, conversationId,
            titleState, descriptionState, selectedConversationIdState, pickerState, priorityState, dueAtState,
            remindBeforeState, memberOptionsState, assigneesState, watchersState, taskGroupsState, taskGroupIdState,
            sendMessageState, errorState, submittingState,
        )
    }

    // Pickers are shown on top of the sheet, selected by the current picker key.
    when (picker) {
        "conversation" -> ChoiceDialog(
            "选择群聊",
            groups.map { it.id to it.name() },
            selectedConversationId,
            {
                // Member options are loaded per conversation, so assignees reset to the current
                // user and watchers are cleared to avoid keeping ids from the previous
                // conversation.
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

/**
 * Unknown ids fall back to a label built from the id. For example, ids {3, 7, 9} with only 3 in
 * members give three names, so the first two are joined and followed by a count of 3; an empty set
 * returns the fixed placeholder.
 */
fun memberSummary(members: List<User>, ids: Set<Long>): String {
    if (ids.isEmpty()) return "无"
    val names = ids.map { id -> members.firstOrNull { it.id == id }?.displayName ?: "用户 $id" }
    // Two or fewer names are all shown in full.
    if (names.size <= 2) return names.joinToString("、")
    return names.take(2).joinToString("、") + " 等 ${names.size} 人"
}

/**
 * A disabled row is drawn the same but ignores taps.
 */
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
        // weight(1f) gives the value all width left after the label, so the value is right-aligned
        // and cut with an ellipsis to one line while the label keeps its natural width.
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
