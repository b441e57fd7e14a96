/*
 * Renders the body of a bottom sheet for creating a task or, when parentId is set, a subtask. All
 * form values live in MutableState holders owned by the caller, so this composable only reads them
 * and writes user edits back. Rows that need a picker write a string key such as "due" or "group"
 * into dialog instead of opening anything themselves. The button hands the same state holders to
 * submitTask, which reads the current values and reports progress and failure through submitting
 * and error.
 */
package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

/** Content of the task editor bottom sheet. */
@Composable
internal fun ColumnScope.TaskEditorSheetContent(
    parentId: Long?,
    type: KcType,
    colors: KcColors,
    scope: CoroutineScope,
    api: TaskApi,
    view: View,
    onCreated: (TaskItem) -> Unit,
    canSubmit: Boolean,
    groupConversations: List<Conversation>,
    fixedConversationId: Long?,
    title: MutableState<String>,
    description: MutableState<String>,
    conversationId: MutableState<Long?>,
    dialog: MutableState<String?>,
    priority: MutableState<String>,
    due: MutableState<LocalDateTime?>,
    remind: MutableState<Int?>,
    members: MutableState<List<User>>,
    assigneeIds: MutableState<Set<Long>>,
    watcherIds: MutableState<Set<Long>>,
    taskGroups: MutableState<List<TaskGroupDef>>,
    groupId: MutableState<Long?>,
    sendToConversation: MutableState<Boolean>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
            // The outer column applies keyboard and navigation-bar insets before its own padding,
            // so the fixed title and button stay above the keyboard and the system bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // parentId alone picks the heading: non-null means a subtask, null means a
                // top-level task.
                Text(
                    text = if (parentId != null) "新建子任务" else "新建任务",
                    color = colors.text,
                    style = type.title,
                )
                // weight(1f, fill = false) lets this scroll area shrink when space is short
                // without forcing it to fill the sheet, and it is capped at 520dp. The heading,
                // error and button sit outside it, so they are never scrolled away.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .heightIn(max = 520.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Input is cut to 200 characters on every change, so pasting 250 characters
                    // keeps only the first 200.
                    PlainField(
                        value = title.value,
                        onValueChange = { title.value = it.take(200) },
                        placeholder = "任务标题",
                    )
                    // Same truncation as the title, with a 4000-character cap and a multi-line
                    // field.
                    PlainField(
                        value = description.value,
                        onValueChange = { description.value = it.take(4000) },
                        placeholder = "添加描述（选填）",
                        singleLine = false,
                        minHeight = 76.dp,
                    )

                    // Looks up the selected conversation among the group conversations; the result
                    // is null when the id is null or not in the list.
                    val currentGroup = groupConversations.firstOrNull { it.id == conversationId.value }
                    // The value falls back in order: the group's name, then the raw id (id 42 with
                    // no matching group shows "会话 42"), then the empty-state text when no id is
                    // set. The row is disabled whenever a fixed conversation id is given.
                    SheetRow(
                        label = "所在群聊",
                        value = currentGroup?.name() ?: conversationId.value?.let { "会话 $it" } ?: "还没有群聊",
                        enabled = fixedConversationId == null,
                        onClick = { dialog.value = "conversation" },
                    )

                    // One chip per entry in priorities; each takes an equal width share through
                    // weight(1f).
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        priorities.forEach { meta ->
                            val active = priority.value == meta.value
                            // A chip counts as active when its value equals priority.value; active
                            // chips get a 16%-alpha fill and a border in the priority's color, and
                            // inactive ones use panelMuted for both. Tapping a chip sets priority
                            // directly.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 40.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (active) meta.color.copy(alpha = 0.16f) else colors.panelMuted)
                                    .border(1.dp, if (active) meta.color else colors.panelMuted, RoundedCornerShape(10.dp))
                                    .clickable { priority.value = meta.value },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "${meta.code} ${meta.label}",
                                    color = if (active) meta.color else colors.muted,
                                    fontWeight = FontWeight.W600,
                                    style = type.secondary,
                                )
                            }
                        }
                    }

                    // The reminder is only shown alongside a due time: with due set and remind 30,
                    // the text is dueLabel(...) + " · " + remindLabel(30). When due is null, "无"
                    // is shown and any remind value is ignored here.
                    SheetRow(
                        label = "截止时间",
                        value = due.value?.let { dueLabel(it.toApiTime()) + (remind.value?.let { r -> " · ${remindLabel(r)}" } ?: "") }
                            ?: "无",
                        onClick = { dialog.value = "due" },
                    )
                    // Assignees and watchers draw on the same members list and differ only in
                    // which id set they summarize and which dialog key they set.
                    SheetRow(
                        label = "负责人",
                        value = memberSummary(members.value, assigneeIds.value),
                        onClick = { dialog.value = "assignees" },
                    )
                    SheetRow(
                        label = "关注人",
                        value = memberSummary(members.value, watcherIds.value),
                        onClick = { dialog.value = "watchers" },
                    )
                    // The group row and the card toggle below only appear for top-level tasks
                    // (parentId == null).
                    if (parentId == null) {
                        // Falls back to the default-group text when groupId is null or matches no
                        // loaded group.
                        val selectedGroup = taskGroups.value.firstOrNull { it.id == groupId.value }
                        SheetRow(
                            label = "分组",
                            value = selectedGroup?.name ?: "默认分组",
                            onClick = { dialog.value = "group" },
                        )
                    }

                    if (parentId == null) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { sendToConversation.value = !sendToConversation.value },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = "在群里发一张任务卡片", modifier = Modifier.weight(1f), color = colors.text, style = type.body)
                            // The whole row and the switch both flip the same flag, so a tap
                            // anywhere on the row toggles it.
                            Switch(checked = sendToConversation.value, onCheckedChange = { sendToConversation.value = it })
                        }
                    }
                }

                // Any error text is shown outside the scroll area, directly above the button, so
                // it stays visible.
                error.value?.let {
                    Text(text = it, color = colors.danger, style = type.secondary)
                }
                // Enablement comes only from canSubmit, which is computed by the caller. The label
                // reflects submitting, and submitTask receives the state objects rather than their
                // values so that it can update submitting and error itself.
                PrimaryButton(
                    text = if (submitting.value) "创建中…" else "创建",
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        submitTask(
                            scope = scope,
                            conversationId = conversationId,
                            submitting = submitting,
                            error = error,
                            api = api,
                            parentId = parentId,
                            title = title,
                            description = description,
                            priority = priority,
                            groupId = groupId,
                            due = due,
                            remind = remind,
                            assigneeIds = assigneeIds,
                            watcherIds = watcherIds,
                            sendToConversation = sendToConversation,
                            view = view,
                            onCreated = onCreated,
                        )
                    },
                )
            }
}
