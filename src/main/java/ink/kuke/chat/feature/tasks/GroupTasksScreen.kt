/*
 * Shows one group conversation's tasks with a progress header, stat boxes, filter chips, a
 * pull-to-refresh list and a button that opens the task editor. GroupTasksScreen holds the loaded
 * list and an integer tick. Each bump of tick reruns the load, which replaces the list and clears
 * the optimistic overrides. Tick is bumped by a realtime event, a pull, a successful toggle or a
 * created task. A toggle writes an override first so the row flips at once, then asks the server.
 * Counts, progress and the filtered list are rebuilt from root tasks, with overrides applied, on
 * every composition.
 */
package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.TaskRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 群任务列表页面。 */
@Composable
fun GroupTasksScreen(graph: AppGraph, conversationId: Long) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Remembered so one TaskApi wraps graph.api for the life of this screen instead of being
    // rebuilt on each recomposition.
    val api = remember { TaskApi(graph.api) }

    val conversations by graph.conversations.items.collectAsState()
    val conversation = conversations.firstOrNull { it.id == conversationId }
    // Falls back to the fixed group label while the conversation is absent from the shared list,
    // for example before that list has loaded.
    val groupName = conversation?.name() ?: "群聊"

    // Null means no load has succeeded yet, which differs from an empty list. The error banner
    // below is drawn only once this is non-null.
    var tasks by remember { mutableStateOf<List<TaskItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf(GroupTaskFilter.All) }
    var tick by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    var showEditor by remember { mutableStateOf(false) }
    // Task id to the completion value the user just picked. It overrides the server value until
    // the next load clears it.
    val optimistic = remember { mutableStateMapOf<Long, Boolean>() }

    // Keyed on tick, so it runs once on first composition and again after every increment. A new
    // increment cancels a load still in flight.
    LaunchedEffect(tick) {
        // Completed tasks are requested too, because the progress bar and the Completed filter
        // need them.
        runCatching { api.tasks(scope = "all", includeCompleted = true, conversationId = conversationId) }
            .onSuccess {
                tasks = it
                error = null
            }
            .onFailure {
                // runCatching also catches coroutine cancellation. Rethrowing it lets a restarted
                // or disposed effect stop instead of showing the cancellation as an error.
                if (it is CancellationException) throw it
                error = it.userMessage()
            }
        // Runs after success and failure alike. After a failed load, rows fall back to the last
        // list that did load.
        optimistic.clear()
        // Ends the pull indicator whatever the outcome. Loads started by events or toggles never
        // set it, so this is harmless for them.
        refreshing = false
    }

    LaunchedEffect(Unit) {
        // Every realtime event, whatever its kind, triggers a full reload of this conversation's
        // tasks.
        graph.realtime.events.collect { tick++ }
    }

    // Flips the completion state optimistically, then confirms it with the server.
    fun toggle(task: TaskItem) {
        val next = !task.completed
        optimistic[task.id] = next
        // A task that is already completed is being reopened and gets the lighter tick. Completing
        // one gets the confirm pattern.
        if (task.completed) Haptics.tick(view) else Haptics.confirm(view)
        scope.launch {
            // On failure only this task's override is dropped, so its row snaps back. On success
            // the reload brings the server state and clears all overrides.
            runCatching { api.complete(task.id, next) }
                .onFailure {
                    optimistic.remove(task.id)
                    error = it.userMessage()
                    Haptics.reject(view)
                }
                .onSuccess { tick++ }
        }
    }

    val allTasks = tasks.orEmpty()
    // Only top-level tasks are listed and counted. Subtasks surface solely through the per-row
    // subtask counter.
    val rootTasks = allTasks.filter { it.parentId == null }
    // Overrides are applied by rewriting status to "completed" or "pending" on a copy. The loaded
    // list itself is left unchanged.
    val visibleTasks = rootTasks.map { task ->
        optimistic[task.id]?.let { completed ->
            task.copy(status = if (completed) "completed" else "pending")
        } ?: task
    }
    val completedCount = visibleTasks.count { it.completed }
    // Counts every task that is not closed. Overdue tasks are a subset, so with 5 open tasks of
    // which 2 are overdue the boxes read 5 and 2.
    val pendingCount = visibleTasks.count { !it.closed }
    val overdueCount = visibleTasks.count { !it.closed && isOverdue(it) }
    // Guarded so an empty list gives 0 instead of dividing by zero. With 3 of 4 tasks completed,
    // this gives 0.75.
    val progress = if (visibleTasks.isEmpty()) 0f else completedCount.toFloat() / visibleTasks.size
    // Filtering happens in composition over the already loaded list, so switching chips never
    // touches the network.
    val filtered = when (filter) {
        GroupTaskFilter.All -> visibleTasks
        GroupTaskFilter.Open -> visibleTasks.filter { !it.closed }
        GroupTaskFilter.Completed -> visibleTasks.filter { it.completed }
        GroupTaskFilter.Overdue -> visibleTasks.filter { !it.closed && isOverdue(it) }
    }

    KcPage(title = "群任务", onBack = { nav.back() }, subtitle = groupName) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(colors.panel)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "完成进度",
                        color = colors.muted,
                        style = type.caption,
                        modifier = Modifier.weight(1f),
                    )
                    // The percentage truncates. One done of three shows "1/3 · 33%", and 2 of 3
                    // shows 66%.
                    Text(
                        "$completedCount/${visibleTasks.size} · ${(progress * 100).toInt()}%",
                        color = colors.text,
                        style = type.caption.copy(fontWeight = FontWeight.W700),
                    )
                }
                // Eases the bar toward each new progress value over 420 ms, so a toggle or reload
                // slides the fill instead of jumping.
                val animatedProgress by animateFloatAsState(
                    targetValue = progress,
                    animationSpec = tween(420),
                    label = "taskProgress",
                )
                Box(
                    Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colors.panelMuted),
                ) {
                    // The fill takes the animated fraction of the track's width. At 0 it has no
                    // width, at 1 it covers the track.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(animatedProgress)
                            .clip(RoundedCornerShape(3.dp))
                            .background(doneGreen),
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    StatBox(pendingCount.toString(), "进行中", Modifier.weight(1f))
                    StatBox(completedCount.toString(), "已完成", Modifier.weight(1f))
                    // The fourth argument turns the overdue number red only while at least one
                    // open task is overdue.
                    StatBox(overdueCount.toString(), "逾期", Modifier.weight(1f), overdueCount > 0)
                }
            }
            Box(Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.border))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip per enum entry, in declaration order. Tapping a chip only changes
                // filter, which recomposes the list above.
                GroupTaskFilter.entries.forEach { item ->
                    val active = filter == item
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (active) colors.fill else colors.panelMuted)
                            .clickable { filter = item }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text(
                            item.label,
                            color = if (active) colors.onFill else colors.muted,
                            style = type.secondary,
                            fontWeight = if (active) FontWeight.W700 else FontWeight.W500,
                        )
                    }
                }
            }

            // Weight gives this box all height left under the header and chips. Error banner and
            // add button are stacked over the list inside it.
            Box(Modifier.weight(1f)) {
                // A pull sets refreshing and bumps tick. The load effect clears refreshing when it
                // finishes.
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = {
                        refreshing = true
                        tick++
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keyed by task id, so rows keep their animation and press state when
                        // reloads or filters reorder the list. Opening a row navigates with the
                        // task's label, not its id.
                        items(filtered, key = { it.id }) { task ->
                            GroupTaskRow(
                                task,
                                Modifier,
                                onToggle = { toggle(task) },
                                onOpen = { nav.go(TaskRoute(task.label)) },
                            )
                        }
                    }
                }
                error?.let { message ->
                    if (tasks != null) {
                        // Tapping the banner clears error, which removes it until the next failure
                        // sets a message again.
                        Text(
                            message,
                            color = colors.onFill,
                            style = type.caption,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 8.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(colors.danger)
                                .clickable { error = null }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
                // One interaction source feeds both pressScale and clickable, so pressing shrinks
                // the button. The indication is null, so no ripple is drawn.
                val fabSource = rememberInteraction()
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .navigationBarsPadding()
                        .padding(16.dp)
                        .pressScale(fabSource)
                        .clip(RoundedCornerShape(24.dp))
                        .background(colors.fill)
                        .clickable(interactionSource = fabSource, indication = null) {
                            showEditor = true
                        }
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KcIcon(KcIcons.plus, colors.onFill, size = 20.dp)
                    Text(
                        "新建任务",
                        color = colors.onFill,
                        style = type.rowTitle,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
        }
    }

    // Dismissing only closes the sheet. A successful create also bumps tick so the new task is
    // loaded.
    if (showEditor) {
        TaskEditorSheet(
            graph,
            conversationId,
            null,
            null,
            onDismiss = { showEditor = false },
            onCreated = {
                showEditor = false
                tick++
            },
        )
    }
}

/**
 * [GroupTasksScreen]'s toggle for callers that hold its state: flips [task] at once through
 * [optimistic], then confirms it with the server; a failure rolls the row back and shows the error.
 */
internal fun toggle(
    optimistic: SnapshotStateMap<Long, Boolean>,
    view: View,
    scope: CoroutineScope,
    api: TaskApi,
    error: MutableState<String?>,
    tick: MutableIntState,
    task: TaskItem,
) {
    // Same steps as the screen's local toggle. error and tick are the caller's own state holders,
    // so the writes here update that caller.
    val next = !task.completed
    optimistic[task.id] = next
    if (task.completed) Haptics.tick(view) else Haptics.confirm(view)
    scope.launch {
        runCatching { api.complete(task.id, next) }
            .onFailure {
                optimistic.remove(task.id)
                error.value = it.userMessage()
                Haptics.reject(view)
            }
            .onSuccess { tick.intValue++ }
    }
}

/**
 * Shows a bold number over a muted label. danger switches only the number's color.
 */
@Composable
private fun StatBox(value: String, label: String, modifier: Modifier, danger: Boolean = false) {
    val colors = KcTheme.colors
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colors.panelMuted)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            color = if (danger) colors.danger else colors.text,
            style = KcTheme.type.rowTitle.copy(fontWeight = FontWeight.W700),
        )
        Text(label, color = colors.muted, style = KcTheme.type.caption)
    }
}

/**
 * The whole card opens the task through onOpen, while the leading circle takes onToggle. A tap on
 * the circle toggles completion without opening.
 */
@Composable
internal fun GroupTaskRow(
    item: TaskItem,
    modifier: Modifier,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = KcTheme.colors
    // The same result supplies the circle color and the short tag, so both always match the task's
    // priority.
    val priority = priorityOf(item.priority)
    val interaction = rememberInteraction()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize()
            .pressScale(interaction)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panel)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .clickable(interactionSource = interaction, indication = null) { onOpen() }
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompleteCircle(item.completed, priority.color, onToggle)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Completed titles are struck through and dimmed. Long titles stop at two lines with
            // an ellipsis.
            Text(
                item.title,
                color = if (item.completed) colors.subtle else colors.text,
                style = KcTheme.type.rowTitle,
                textDecoration = if (item.completed) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.label, color = colors.subtle, style = KcTheme.type.caption)
                // No tag is drawn for the "normal" priority. Any other value, including ones
                // priorityOf may not know, shows its code.
                if (item.priority != "normal") Tag(priority.code, priority.color)
                // The counter appears only when the task has subtasks. A task with none shows
                // nothing rather than "0/0".
                if (item.subtaskTotal > 0) {
                    Text(
                        "子任务 ${item.subtaskDone}/${item.subtaskTotal}",
                        color = colors.muted,
                        style = KcTheme.type.caption,
                    )
                }
                item.dueAt?.let {
                    // The due text turns red only when the task is overdue and still open. A
                    // closed task keeps the muted color even past its date.
                    Text(
                        dueLabel(it),
                        color = if (isOverdue(item) && !item.closed) colors.danger else colors.muted,
                        style = KcTheme.type.caption,
                    )
                }
            }
        }
        // At most three assignee avatars are drawn, and the rest are not shown. Only the first
        // gets a 4 dp gap from the text column.
        item.assignees.take(3).forEachIndexed { index, assignee ->
            Box(Modifier.padding(start = if (index == 0) 4.dp else 0.dp)) {
                Avatar(assignee.avatarUrl, assignee.displayName, assignee.id, 24.dp)
            }
        }
    }
}
