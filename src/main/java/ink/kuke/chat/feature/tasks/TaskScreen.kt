/*
 * Renders the detail page of one task in two composable forms, and supplies small shared pieces
 * for task UIs. The graph-based screen first fills its state from a screen-cache snapshot keyed by
 * the task id. A LaunchedEffect keyed on the id and a retry counter then fetches the task,
 * comments, activities, subtasks, members and groups, and writes a fresh snapshot back. Edits,
 * comment sends, realtime events and subtask creation all bump that counter, so every write ends
 * in the same reload path. The id-based screen follows the same pattern with a tick counter and
 * one detail call, while the helpers at the end draw dividers, property rows and avatar summaries
 * and merge user lists by id.
 */
package ink.kuke.chat.feature.tasks

import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.setValue
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.shell.AppNav
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow

/**
 * Detail page for one task, driven by the app graph. taskId arrives as a string and is parsed once
 * per value; a null parse result makes the load effect report an error instead of fetching. All
 * mutable UI state is held in remembered state objects declared at the top, so the local run and
 * patch helpers can close over them and so can every dialog callback.
 */
@Composable
fun TaskScreen(graph: AppGraph, taskId: String) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so this wrapper keeps the graph.api it was first built with for as
    // long as this composition lives.
    val api = remember { TaskApi(graph.api) }
    // Re-parsed only when taskId changes. A null id sends the load effect into its error branch,
    // makes patch return early and makes the send button do nothing.
    val id = remember(taskId) { parseTaskId(taskId) }
    // 先用屏幕缓存里的快照顶上，联网结果回来后再覆盖并写回缓存。
    val slot: CacheSlot<TaskSnapshot> = remember(graph, id) { graph.screenCache.slot("task.$id") }
    // Read once per slot. When id is null the cache is never consulted and cached stays null,
    // which is why loading then starts as true.
    val cached = remember(slot) { id?.let { slot.get() } }
    // Each state below starts from the matching field of the cached snapshot, so a task seen
    // before paints at once; without a snapshot the task is null and every list is empty.
    val task = remember { mutableStateOf(cached?.task) }
    val comments = remember { mutableStateOf(cached?.comments ?: emptyList()) }
    val activities = remember { mutableStateOf(cached?.activities ?: emptyList()) }
    val subtasks = remember { mutableStateOf(cached?.subtasks ?: emptyList()) }
    val members = remember { mutableStateOf(cached?.members ?: emptyList<User>()) }
    val groups = remember { mutableStateOf(cached?.groups ?: emptyList<TaskGroupDef>()) }
    // True only when nothing was cached. With a snapshot the stale data is rendered while the
    // refresh runs, and no loading text appears.
    val loading = remember { mutableStateOf(cached == null) }
    // Load failure text. It is shown only while there is no task to render, because the body
    // branch takes over as soon as task.value is non-null.
    val error = remember { mutableStateOf<String?>(null) }
    // 保存/操作失败时在头部原位显示原因。
    val actionError = remember { mutableStateOf<String?>(null) }
    // 手动重试、实时事件、编辑保存都让它加一，触发重拉。
    val retry = remember { mutableIntStateOf(0) }
    // Draft text of the comment field; it is cleared only after the server accepts a comment.
    val commentText = remember { mutableStateOf("") }
    // True while a comment send is in flight; it keeps the send button disabled so the same text
    // is not posted twice.
    val sendingComment = remember { mutableStateOf(false) }
    // 当前打开的对话框：title / description / assignees / watchers / priority / group / due / delete。
    val dialog = remember { mutableStateOf<String?>(null) }
    // Opens TaskEditorSheet in subtask mode near the end of the function; it is reset by the
    // sheet's close and success callbacks.
    val addingSubtask = remember { mutableStateOf(false) }
    // Opens the one-entry "more" list, whose only choice leads to the delete confirmation.
    val moreOpen = remember { mutableStateOf(false) }
    // Shared draft buffer for both the title and the description dialogs. It is filled from the
    // task just before the dialog key is set, so each dialog opens with the current value.
    val editorName = remember { mutableStateOf("") }
    // 完成状态的本地覆盖，重新加载后清空。
    val completedOverride = remember { mutableStateOf<Boolean?>(null) }

    // 操作统一走这里：失败时把原因写进 actionError 并撤掉本地覆盖，结束后重拉详情。
    fun run(block: suspend () -> Unit) {
        // Launched in the composition's coroutine scope, so a pending action is cancelled if the
        // screen leaves composition.
        scope.launch {
            try {
                block()
                actionError.value = null
            } catch (t: Throwable) {
                actionError.value = userMessage(t)
                completedOverride.value = null
            }
            // The counter is bumped after success and failure alike, so the screen always reloads
            // from the server and a rejected optimistic change is replaced by the stored state.
            retry.intValue += 1
        }
    }

    // Sends a partial update built with the caller's JSON builder and returns at once when there
    // is no parsed id. For example patch { put("title", "Plan") } sends the object
    // {"title":"Plan"} to api.update and then reloads through run.
    fun patch(body: JsonObjectBuilder.() -> Unit) {
        val target = id ?: return
        run { api.update(target, buildJsonObject(body)) }
    }

    // Reruns whenever the id changes or retry is incremented. LaunchedEffect cancels the previous
    // run when a key changes, so only the latest reload writes state.
    LaunchedEffect(id, retry.intValue) {
        if (id == null) {
            error.value = "任务编号不对"
            loading.value = false
            return@LaunchedEffect
        }
        try {
            // The task itself is the only fetch that must succeed: if it throws, the catch below
            // sets error and every list keeps its previous value.
            val item = api.task(id)
            task.value = item
            // The secondary lists are fetched one after another, and each falls back to its
            // current value when its call fails; a failing comments call therefore keeps the
            // comments already on screen instead of clearing them.
            comments.value = runCatching { api.comments(id) }.getOrDefault(comments.value)
            activities.value = runCatching { api.taskActivities(id) }.getOrDefault(activities.value)
            // Subtasks are found by listing the tasks of the parent's conversation and keeping
            // those whose parentId equals this id. With five tasks in the conversation of which
            // two point at this id, the list holds those two.
            subtasks.value = runCatching {
                api.tasks("all", true, item.conversationId)
                    .filter { it.parentId == id }
            }.getOrDefault(subtasks.value)
            // Members and groups are fetched only while their lists are empty, so once loaded or
            // restored from the cache they are not refreshed by later retries.
            if (members.value.isEmpty()) {
                members.value = runCatching { api.members(item.conversationId) }.getOrDefault(members.value)
            }
            if (groups.value.isEmpty()) {
                groups.value = runCatching { api.groups() }.getOrDefault(groups.value)
            }
            error.value = null
            // Written only after the task fetch succeeds. It pairs the new task with whatever
            // lists are current at this point, including ones kept from before because their own
            // call failed.
            slot.put(TaskSnapshot(
                item, comments.value, activities.value, subtasks.value, members.value, groups.value,
            ))
        } catch (t: Throwable) {
            // Cancellation is rethrown so a superseded run, from a new id or another retry, ends
            // quietly instead of showing an error and resetting state.
            if (t is CancellationException) throw t
            error.value = userMessage(t)
        }
        // Cleared after every finished attempt so the fetched completed flag takes over; after a
        // failed load the previous task's flag shows again.
        completedOverride.value = null
        loading.value = false
    }
    // 实时事件到来时重拉详情。
    LaunchedEffect(Unit) {
        graph.realtime.events.collect { retry.intValue += 1 }
    }

    // Snapshot of the task for this composition pass; the header, the body and the dialogs all
    // branch on whether it is null.
    val current = task.value

    Column(Modifier.fillMaxSize().background(colors.chat)) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(colors.panel)
                .statusBarsPadding()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One interaction source drives both the press-scale effect and the click, so the
            // button shrinks while it is pressed.
            val interaction = rememberInteraction()
            Box(
                Modifier
                    .size(44.dp)
                    .pressScale(interaction, 0.9f)
                    .clip(RoundedCornerShape(50))
                    .clickable(interactionSource = interaction, indication = null) { nav.back() },
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.chevronLeft, colors.text, size = 24.dp, contentDescription = "返回")
            }
            if (current != null) {
                // The optimistic override wins over the server value. With completed false, a tap
                // sets the override to true, and the pill turns green before api.complete returns.
                val completed = completedOverride.value ?: current.completed
                val pillBg by animateColorAsState(
                    if (completed) doneGreen else Color.Transparent,
                    label = "pill",
                )
                Row(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(pillBg)
                        .border(
                            1.dp,
                            if (completed) doneGreen else colors.borderStrong,
                            RoundedCornerShape(16.dp),
                        )
                        .clickable {
                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            // The override is set before launching so the UI flips at once. run
                            // clears it on failure, and the reload that follows clears it after
                            // success.
                            completedOverride.value = !completed
                            run { api.complete(current.id, !completed) }
                        }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KcIcon(KcIcons.check, if (completed) Color.White else colors.text, size = 16.dp)
                    Text(
                        if (completed) "已完成" else "完成任务",
                        modifier = Modifier.padding(start = 4.dp),
                        color = if (completed) Color.White else colors.text,
                        fontWeight = FontWeight.W600,
                        style = type.secondary,
                    )
                }
                // Weighted to take the remaining width, which pushes the more button to the right
                // edge of the header.
                Text(
                    current.label,
                    color = colors.muted,
                    style = type.caption,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                )
                // Only editors get the more button, which is the sole way into the delete
                // confirmation.
                if (current.canEdit) {
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(50))
                            .clickable { moreOpen.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        KcIcon(KcIcons.more, colors.text, size = 22.dp, contentDescription = "更多")
                    }
                }
            } else {
                // Fills the header width while there is no task, so the back button keeps its
                // place.
                Box(Modifier.weight(1f))
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))

        when {
            // The loading text shows only when there is no task at all; with cached data the body
            // stays visible during a refresh.
            current == null && loading.value -> CenterText("正在加载任务…")
            // Without a task and not loading, the error text is shown, or a not-found default when
            // error is null. Retry sets loading first so the placeholder shows while the effect
            // reruns.
            current == null -> ErrorBlock(error.value ?: "任务不存在或已删除", {
                loading.value = true
                retry.intValue += 1
            })
            else -> {
                // Same override rule as the header pill, so the title's strikethrough and the pill
                // always agree.
                val completed = completedOverride.value ?: current.completed
                // 时间线：里程碑类活动与评论合并后按时间排序。
                val timeline = remember(comments.value, activities.value) {
                    (
                        activities.value
                            .filter { it.type in milestoneTypes }
                            .map { TimelineItem.Activity(it) } +
                            comments.value.map { TimelineItem.Comment(it) }
                    ).sortedBy { localDateTimeOf(it.time) }
                }
                // The timeline above is remembered against both list states, so it is rebuilt only
                // when comments or activities are replaced. sortedBy is stable: an activity and a
                // comment with equal times keep the activity first.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The title is clickable only for editors; the click copies the current title
                    // into editorName and opens the title dialog.
                    Text(
                        current.title,
                        color = if (completed) colors.subtle else colors.text,
                        textDecoration = if (completed) TextDecoration.LineThrough else null,
                        style = type.title.copy(fontSize = type.title.fontSize * 1.15f),
                        modifier = Modifier.fillMaxWidth().then(
                            if (current.canEdit) {
                                Modifier.clickable {
                                    editorName.value = current.title
                                    dialog.value = "title"
                                }
                            } else {
                                Modifier
                            },
                        ),
                    )
                    // Shown only when the conversation title exists and is not blank.
                    current.conversationTitle?.takeIf { it.isNotBlank() }?.let {
                        Text("来自会话 $it", color = colors.muted, style = type.secondary)
                    }
                    // Action failures appear inline under the title. run clears them on the next
                    // successful action, and a successful comment send clears them too.
                    actionError.value?.let {
                        Text(it, color = colors.danger, style = type.secondary)
                    }
                    Card {
                        Column(Modifier.padding(vertical = 4.dp)) {
                            // Each key matches a branch of the dialog when-block at the end of the
                            // function. The rows show only their labels and are clickable only for
                            // editors.
                            listOf(
                                "assignees" to "负责人",
                                "watchers" to "关注人",
                                "priority" to "优先级",
                                "group" to "分组",
                                "due" to "截止时间",
                            ).forEach { (key, label) ->
                                Text(
                                    label,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .then(
                                            if (current.canEdit) {
                                                Modifier.clickable { dialog.value = key }
                                            } else {
                                                Modifier
                                            },
                                        )
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    color = colors.text,
                                    style = type.body,
                                )
                            }
                        }
                    }
                    // The whole card is the edit target: editors tap anywhere on it to open the
                    // description dialog seeded with the current text.
                    Card(
                        Modifier.then(
                            if (current.canEdit) {
                                Modifier.clickable {
                                    editorName.value = current.description
                                    dialog.value = "description"
                                }
                            } else {
                                Modifier
                            },
                        ),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text("描述", color = colors.muted, style = type.group)
                            Text(
                                text = current.description.ifBlank {
                                    if (current.canEdit) "点这里添加描述…" else "无"
                                },
                                color = if (current.description.isBlank()) colors.subtle else colors.text,
                                style = type.body,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }
                    // Feeds the header count: three subtasks with one done reads 1/3.
                    val doneCount = subtasks.value.count { it.completed }
                    Card {
                        Column(Modifier.padding(14.dp)) {
                            Text(
                                "子任务  $doneCount/${subtasks.value.size}",
                                color = colors.muted,
                                style = type.group,
                            )
                            subtasks.value.forEach { sub ->
                                Text(
                                    sub.title,
                                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                    color = if (sub.completed) colors.subtle else colors.text,
                                    textDecoration = if (sub.completed) TextDecoration.LineThrough else null,
                                    style = type.body,
                                )
                            }
                            // Only editors can add subtasks; the tap opens the editor sheet drawn
                            // after the dialogs.
                            if (current.canEdit) {
                                Text(
                                    "添加子任务",
                                    modifier = Modifier
                                        .padding(top = 8.dp)
                                        .clickable { addingSubtask.value = true },
                                    color = colors.muted,
                                    style = type.secondary,
                                )
                            }
                        }
                    }

                    // The trailing count appears only when there are comments, e.g. two comments
                    // show "2 条评论"; activities are not counted.
                    SectionLabel(
                        "评论与动态",
                        Modifier,
                        if (comments.value.isNotEmpty()) "${comments.value.size} 条评论" else null,
                    )
                    // The empty hint shows only when there are neither milestone activities nor
                    // comments.
                    if (timeline.isEmpty()) {
                        Text(
                            "还没有评论，说点什么吧",
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = colors.subtle,
                            style = type.secondary,
                        )
                    }
                    // Activities render as a small clock row and comments as an avatar row with
                    // name, date and content.
                    timeline.forEach { entry ->
                        when (entry) {
                            is TimelineItem.Activity -> Row(
                                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    Modifier
                                        .size(20.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(colors.panelMuted),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    KcIcon(KcIcons.clock, colors.muted, size = 12.dp)
                                }
                                // activityText builds the line from the activity type, the actor's
                                // display name (empty when there is no actor) and the payload, and
                                // the full date is appended after two spaces.
                                Text(
                                    activityText(entry.value.type, entry.value.actor?.displayName.orEmpty(), entry.value.payload) +
                                        "  " + fullDateLabel(entry.time),
                                    color = colors.muted,
                                    style = type.caption,
                                    modifier = Modifier.padding(start = 8.dp),
                                )
                            }
                            is TimelineItem.Comment -> Row(
                                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                val author = entry.value.author
                                // When the author is missing, the avatar falls back to "?" as the
                                // name and 0 as the id.
                                Avatar(
                                    author?.avatarUrl,
                                    author?.displayName ?: "?",
                                    author?.id ?: 0L,
                                    32.dp,
                                )
                                Column(Modifier.padding(start = 10.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            author?.displayName ?: "用户",
                                            color = colors.text,
                                            fontWeight = FontWeight.W600,
                                            style = type.secondary,
                                        )
                                        Text(
                                            fullDateLabel(entry.time),
                                            color = colors.subtle,
                                            style = type.caption,
                                            modifier = Modifier.padding(start = 8.dp),
                                        )
                                    }
                                    Text(
                                        entry.value.content,
                                        color = colors.text,
                                        style = type.body,
                                        modifier = Modifier.padding(top = 2.dp),
                                    )
                                }
                            }
                        }
                    }
                }

                // 评论输入框。
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(colors.panel)
                        .imePadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Input is cut to 2000 characters on every change, so pasted longer text is
                    // truncated instead of rejected.
                    PlainField(
                        value = commentText.value,
                        onValueChange = { commentText.value = it.take(2000) },
                        placeholder = "写评论…",
                        modifier = Modifier.weight(1f),
                        singleLine = false,
                        minHeight = 40.dp,
                    )
                    // Enabled only when the draft has non-blank text and no send is pending; the
                    // click still trims the text and checks that a parsed id exists.
                    PrimaryButton(
                        "发送",
                        onClick = {
                            val target = id
                            val text = commentText.value.trim()
                            if (target != null && text.isNotEmpty()) {
                                // Set before launching so the button disables at once; the finally
                                // block resets it after success and failure alike.
                                sendingComment.value = true
                                scope.launch {
                                    try {
                                        api.addComment(target, text)
                                        // The draft is cleared only after the server accepts the
                                        // comment, so a failed send keeps the text for another
                                        // try; the retry bump then reloads the timeline.
                                        commentText.value = ""
                                        actionError.value = null
                                        retry.intValue += 1
                                    } catch (t: Throwable) {
                                        actionError.value = userMessage(t)
                                    } finally {
                                        sendingComment.value = false
                                    }
                                }
                            }
                        },
                        enabled = commentText.value.isNotBlank() && !sendingComment.value,
                    )
                }
            }
        }
    }

    // Dialogs are drawn outside the page column and only while a task is present, because every
    // branch reads the current task.
    if (current != null) {
        // Dispatches on the dialog key; null or any key without a branch draws nothing.
        when (dialog.value) {
            "title" -> DialogCard({ dialog.value = null }, "任务标题") {
                // Title edits are cut to 200 characters.
                PlainField(editorName.value, { editorName.value = it.take(200) }, "任务标题")
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SoftButton("取消", { dialog.value = null }, Modifier.weight(1f))
                    PrimaryButton(
                        "保存",
                        {
                            // Saves only when the trimmed title is non-empty and differs from the
                            // current one: "  Plan " against "Plan" sends nothing. The dialog
                            // closes in every case.
                            val title = editorName.value.trim()
                            dialog.value = null
                            if (title.isNotEmpty() && title != current.title) {
                                patch { put("title", title) }
                            }
                        },
                        Modifier.weight(1f),
                        editorName.value.isNotBlank(),
                    )
                }
            }
            "description" -> DialogCard({ dialog.value = null }, "任务描述") {
                // Description edits are cut to 4000 characters, and the field grows from a 120dp
                // minimum.
                PlainField(
                    editorName.value,
                    { editorName.value = it.take(4000) },
                    "添加描述…",
                    singleLine = false,
                    minHeight = 120.dp,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SoftButton("取消", { dialog.value = null }, Modifier.weight(1f))
                    PrimaryButton(
                        "保存",
                        {
                            dialog.value = null
                            // Unlike the title, the description is sent on every save, even
                            // unchanged or blank after trimming, so an editor can clear it.
                            patch { put("description", editorName.value.trim()) }
                        },
                        Modifier.weight(1f),
                    )
                }
            }
            "assignees" -> MemberPickDialog(
                "负责人",
                membersWith(members.value, current.assignees),
                current.assignees.map { it.id }.toSet(),
                { ids: Set<Long> ->
                    dialog.value = null
                    // The picker lists known members plus current assignees who are not among
                    // them, so existing assignees stay selectable. The chosen set replaces the
                    // whole list: picking ids 3 and 7 sends assignee_ids [3,7].
                    patch { put("assignee_ids", JsonArray(ids.map { JsonPrimitive(it) })) }
                },
                { dialog.value = null },
            )
            "watchers" -> MemberPickDialog(
                "关注人",
                membersWith(members.value, current.watchers),
                current.watchers.map { it.id }.toSet(),
                { ids: Set<Long> ->
                    dialog.value = null
                    // Same shape as assignees: the chosen id set replaces the full watcher list,
                    // and an empty set sends an empty array.
                    patch { put("watcher_ids", JsonArray(ids.map { JsonPrimitive(it) })) }
                },
                { dialog.value = null },
            )
            "priority" -> ChoiceDialog(
                "优先级",
                priorities.map { it.value to "${it.code}  ${it.label}" },
                current.priority,
                { value: String ->
                    dialog.value = null
                    // Options come from priorities, labelled by code and label, and the chosen
                    // value is sent as-is.
                    patch { put("priority", value) }
                },
                { dialog.value = null },
            )
            "group" -> ChoiceDialog(
                "分组",
                listOf<Pair<Long?, String>>(null to "默认分组") + groups.value.map { it.id to it.name },
                current.groupId,
                { groupId: Long? ->
                    dialog.value = null
                    // Group changes go through moveToGroup instead of patch; null is the
                    // default-group entry placed first in the options.
                    run { api.moveToGroup(current.id, groupId) }
                },
                { dialog.value = null },
            )
            "due" -> DuePickerDialog(
                localDateTimeOf(current.dueAt),
                remindOffsetOf(current),
                { result: DueResult ->
                    dialog.value = null
                    // A null due date clears both the due time and the reminder. Otherwise the
                    // reminder is the due time minus the offset: due at 10:00 with 30 minutes
                    // gives remind_at 09:30, and no offset clears any existing reminder.
                    val due = result.due
                    if (due == null) {
                        patch {
                            put("clear_due_at", true)
                            put("clear_remind_at", true)
                        }
                    } else {
                        patch {
                            put("due_at", toApiTime(due))
                            val minutes = result.remindMinutes
                            if (minutes != null) {
                                put("remind_at", toApiTime(due.minusMinutes(minutes.toLong())))
                            } else {
                                put("clear_remind_at", true)
                            }
                        }
                    }
                },
                { dialog.value = null },
            )
            "delete" -> ConfirmDialog(
                "删除任务",
                "删除后无法恢复。子任务和评论也会一起删除。",
                "删除",
                {
                    // Navigates back only after the server confirms. A failure keeps the screen
                    // open with the message in actionError, and no reload follows because this
                    // path does not go through run.
                    dialog.value = null
                    scope.launch {
                        try {
                            api.delete(current.id)
                            nav.back()
                        } catch (t: Throwable) {
                            actionError.value = userMessage(t)
                        }
                    }
                },
                { dialog.value = null },
            )
            else -> {}
        }

        // 更多（删除入口）。
        if (moreOpen.value) {
            // The list has one entry, so the selected value is ignored and the choice always hands
            // over to the delete confirmation.
            ChoiceDialog(
                "更多",
                listOf("delete" to "删除任务"),
                null,
                { _: String ->
                    moreOpen.value = false
                    dialog.value = "delete"
                },
                { moreOpen.value = false },
            )
        }
        if (addingSubtask.value) {
            // Opens the editor for a new subtask in this task's conversation with this task as
            // parent. On success the sheet closes and the retry bump reloads, which brings the new
            // subtask into the list.
            TaskEditorSheet(
                graph,
                current.conversationId,
                current.id,
                null,
                { addingSubtask.value = false },
                { _: TaskItem ->
                    addingSubtask.value = false
                    retry.intValue += 1
                },
            )
        }
    }
}

/** The task API on the app's graph, for screens that are not handed the graph. */
@Composable
fun rememberTasks(): TaskApi {
    // The application context is cast to KukeApp, and the TaskApi is rebuilt only when that app
    // instance changes.
    val app = LocalContext.current.applicationContext as KukeApp
    return remember(app) { TaskApi(app.graph.api) }
}

/** The shell's [AppNav] ([LocalAppNav]). */
@Composable
fun rememberAppNav(): AppNav = LocalAppNav.current

/* ---------------- Screen ---------------- */
@Composable
fun TaskScreen(taskId: Long? = null, groupId: Long? = null) {
    // Id-based variant: taskId drives the detail load and groupId drives a separate membership
    // load. With a null taskId nothing is fetched, and the page column draws only error text.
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
    // Incremented after each successful action or comment, which reruns the detail effect.
    var tick by remember { mutableIntStateOf(0) }
    var commentText by remember { mutableStateOf("") }
    var posting by remember { mutableStateOf(false) }
    // Message of the open delete dialog; null means the dialog is closed.
    var confirm by remember { mutableStateOf<String?>(null) }
    // Toggles the activity list under the 动态 button; it starts hidden.
    var showActivity by remember { mutableStateOf(false) }
    // While true, the title becomes an inline field seeded from titleDraft.
    var editingTitle by remember { mutableStateOf(false) }
    var titleDraft by remember { mutableStateOf("") }
    // Local "done" value shown until the server confirms the change; reset on failure
    var optimisticDone by remember { mutableStateOf<Boolean?>(null) }

    // Runs an action; on success clears the error and bumps the reload tick, on failure rolls back
    fun run(block: suspend () -> Unit) {
        // Only success bumps the tick. A failure leaves the shown data in place, rolls back the
        // override and plays a reject haptic.
        scope.launch {
            runCatching { block() }
                .onSuccess {
                    actionError = null
                    tick++
                }
                .onFailure {
                    actionError = userMessage(it)
                    optimisticDone = null
                    Haptics.reject(view)
                }
        }
    }

    // Does nothing when taskId is null; otherwise sends the built object through run, so a success
    // reloads and a failure rolls back.
    fun patch(build: JsonObjectBuilder.() -> Unit) {
        taskId?.let { id ->
            run { api.update(id, buildJsonObject(build)) }
        }
    }

    // Reruns on id or tick. A failure keeps the item already shown and only sets loadError;
    // loading is cleared after either outcome but not when taskId is null.
    LaunchedEffect(taskId, tick) {
        if (taskId == null) return@LaunchedEffect
        // One detail call returns the task, its comments and its activities together, so they
        // always update as a set.
        runCatching { api.detail(taskId) }
            .onSuccess { d ->
                item = d.task
                comments = d.comments
                activities = d.activities
                optimisticDone = null
                loadError = null
            }
            .onFailure { loadError = userMessage(it) }
        loading = false
    }
    // Runs once per group id. A failure is dropped silently, leaving members and group definitions
    // as they were.
    LaunchedEffect(groupId) {
        if (groupId != null) {
            runCatching { api.membership(groupId) }.onSuccess {
                // Related users not already listed by id are appended after the members.
                members = membersWith(it.members, it.related)
                groupDefs = it.groupOptions
            }
        }
    }

    // The whole page scrolls, including the comment field; imePadding is applied before the
    // scroll, so the keyboard shrinks the scrolling area.
    Column(Modifier.fillMaxSize().background(c.chat).imePadding().verticalScroll(rememberScrollState())) {
        loadError?.let { Text(it, Modifier.padding(14.dp)) }
        actionError?.let { Text(it, Modifier.padding(14.dp)) }

        item?.let { current ->
            val done = optimisticDone ?: current.completed

            // Inline title editor; the plain title text replaces it once saving sets editingTitle
            // back to false.
            if (editingTitle) {
                Row(Modifier.padding(14.dp)) {
                    BasicTextField(titleDraft, { titleDraft = it }, Modifier.weight(1f))
                    // An empty trimmed title just closes the editor without sending anything.
                    TextButton(onClick = {
                        val title = titleDraft.trim()
                        editingTitle = false
                        if (title.isNotEmpty()) patch { put("title", title) }
                    }) { Text("保存") }
                }
            } else {
                // Tapping the title copies it into the draft before switching to edit mode, so the
                // field opens with the current text.
                Text(current.title, Modifier.padding(14.dp).clickable {
                    titleDraft = current.title
                    editingTitle = true
                })
            }

            Row(Modifier.fillMaxWidth().clickable {
                // next comes from the displayed value, which includes any override, so a second
                // quick tap flips it back. Marking done plays a confirm haptic and undoing plays a
                // tick.
                val next = !done
                optimisticDone = next
                if (!done) {
                    Haptics.confirm(view)
                } else {
                    Haptics.tick(view)
                }
                run { api.update(current.id, buildJsonObject { put("done", next) }) }
            }.padding(14.dp)) {
                Text(if (done) "已完成" else "未完成")
            }

            Divider()

            // Comments render as plain text, in the order the detail call returned them.
            comments.forEach { comment -> Text(comment.content, Modifier.padding(14.dp)) }

            Row(Modifier.padding(14.dp)) {
                BasicTextField(commentText, { commentText = it }, Modifier.weight(1f))
                // Disabled while posting, so the same comment is not sent twice.
                TextButton(enabled = !posting, onClick = {
                    val text = commentText.trim()
                    if (text.isNotEmpty()) taskId?.let { id ->
                        posting = true
                        // posting is reset after either outcome; the draft is cleared and the page
                        // reloaded only on success.
                        scope.launch {
                            runCatching { api.addComment(id, text) }
                                .onSuccess {
                                    commentText = ""
                                    tick++
                                }
                                .onFailure {
                                    actionError = userMessage(it)
                                    Haptics.reject(view)
                                }
                            posting = false
                        }
                    }
                }) { Text("发送") }
            }

            Divider()

            TextButton(onClick = { showActivity = !showActivity }) { Text("动态") }
            if (showActivity) {
                // Each line is built by activityText from the type, the actor name (empty without
                // an actor) and the payload.
                activities.forEach { activity -> Text(activityText(activity.type, activity.actor?.displayName.orEmpty(), activity.payload), Modifier.padding(14.dp)) }
            }

            // Only opens the confirmation; nothing is deleted until its confirm button is pressed.
            TextButton(onClick = { confirm = "删除此任务？" }) { Text("删除") }

            confirm?.let { message ->
                AlertDialog(
                    onDismissRequest = { confirm = null },
                    text = { Text(message) },
                    confirmButton = {
                        TextButton(onClick = {
                            confirm = null
                            scope.launch {
                                // Success plays a confirm haptic and leaves the page; failure
                                // shows the message with a reject haptic and stays.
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
 * A 1dp full-width rule inset 14dp from the start, matching the 14dp horizontal padding of the
 * rows in this file.
 */
@Composable
internal fun Divider() {
    Box(
        Modifier.fillMaxWidth()
            .padding(start = 14.dp)
            .height(1.dp)
            .background(KcTheme.colors.border)
    )
}

/** Details — a labelled property row: muted label + right-aligned value (name/link/etc),
 *  and a trailing chevron when [enabled]. */
@Composable
internal fun PropertyRow(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val c = KcTheme.colors
    // At least 52dp tall. When not enabled, the row ignores taps and draws no chevron; the content
    // slot is right-aligned and takes all width left after the label.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = KcTheme.type.body, color = c.muted,
            modifier = Modifier.padding(end = 16.dp))
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) { content() }
        if (enabled) KcIcon(KcIcons.chevron, tint = c.subtle, size = 16.dp,
            modifier = Modifier.padding(start = 6.dp))
    }
}

/** Compact avatars + names for a list of users ("无" when empty, truncates with "等 N 人"). */
@Composable
internal fun AvatarsValue(users: List<User>) {
    val c = KcTheme.colors
    when {
        users.isEmpty() -> Text("无", style = KcTheme.type.body, color = c.subtle)
        else -> {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most two avatars are drawn, whatever the list size.
                users.take(2).forEach { u -> Avatar(u.avatarUrl, u.displayName, u.id, size = 24.dp) }
                // Up to two users show all names joined by 、; more than two show the first two
                // names plus the total, so four users read "A、B 等 4 人".
                val text = when {
                    users.size <= 2 -> users.joinToString("、") { it.displayName }
                    else -> users.take(2).joinToString("、") { it.displayName } + " 等 ${users.size} 人"
                }
                // Kept to one line with an ellipsis, so long names never push the row taller.
                Text(text, style = KcTheme.type.body, color = c.text, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Each of these setters writes the given value into the state holder it is handed.
 */
private fun setTaskItem(s: MutableState<TaskItem?>, v: TaskItem?) { s.value = v }

private fun setComments(s: MutableState<List<TaskComment>>, v: List<TaskComment>) { s.value = v }

private fun setActivities(s: MutableState<List<TaskActivity>>, v: List<TaskActivity>) { s.value = v }

private fun setTaskItems(s: MutableState<List<TaskItem>>, v: List<TaskItem>) { s.value = v }

private fun setUsers(s: MutableState<List<User>>, v: List<User>) { s.value = v }

private fun setGroupDefs(s: MutableState<List<TaskGroupDef>>, v: List<TaskGroupDef>) { s.value = v }

private fun setText(s: MutableState<String>, v: String) { s.value = v }

private fun setQuery(s: MutableState<String>, v: String) { s.value = v }

/**
 * Writes through the boxed value property that MutableIntState inherits from MutableState.
 */
private fun setIndex(s: MutableIntState, v: Int) { s.value = v }

private fun setFilter(s: MutableState<String>, v: String) { s.value = v }

private fun setSearch(s: MutableState<String>, v: String) { s.value = v }

private fun setDescription(s: MutableState<String>, v: String) { s.value = v }

private fun setFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

@Suppress("unused")
private fun colorValue(s: State<Color>): Color = s.value
