/*
 * Runs the tasks screen. It holds the chosen section, status filter and view mode, loads the lists
 * for them, and shows them as a due-bucket list, a flat list, a board or the dashboard, along with
 * the create, delete and group dialogs. One LaunchedEffect keyed on section, status and a tick
 * counter does every load. Pull to refresh, retry, realtime events, a confirmed done toggle, a
 * saved task and a deleted task all reload by bumping tick. Done toggles show at once through a
 * map of optimistic flags, which each finished load clears. The lazy-list builders take Any?
 * values and callbacks, so the screen casts its typed maps and routes each callback by the runtime
 * type it receives.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.TaskRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * My tasks: the sections of [Nav] (assigned to me, watching, activity, all, created, completed),
 * each shown as a due-bucket list, a board of task groups or the dashboard ([ViewMode]). A cached
 * snapshot per section shows at once; the network result replaces it and is written back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // TaskApi is built once and is not keyed on graph.
    val api = remember { TaskApi(graph.api) }

    // Section, status filter and view mode live only as long as this composition; they are not
    // part of the cached snapshot.
    var section by remember { mutableStateOf(Nav.Assigned) }
    var status by remember { mutableStateOf(StatusFilter.Open) }
    var mode by remember { mutableStateOf(ViewMode.List) }
    // Each section has its own cache slot. Switching section yields a new slot, and every state
    // remembered with slot below restarts from that section's cached snapshot, or from null if
    // there is none.
    val slot: CacheSlot<TasksSnapshot> = remember(graph, section) { graph.screenCache.slot("tasks.${section.name}") }
    val cached = remember(slot) { slot.get() }
    // The section's own list, and every task I can see (subtasks included) for the counts and the
    // dashboard.
    val tasks = remember(slot) { mutableStateOf(cached?.tasks) }
    val pool = remember(slot) { mutableStateOf(cached?.pool) }
    // Groups default to an empty list rather than null, so the board can draw just the default
    // column before any load.
    val taskGroups = remember(slot) { mutableStateOf(cached?.groups ?: emptyList()) }
    val activities = remember(slot) { mutableStateOf(cached?.activities) }
    val dashboard = remember(slot) { mutableStateOf(cached?.dashboard) }
    // error is not keyed on slot, so an error message carries over into another section until a
    // load there succeeds.
    val error = remember { mutableStateOf<String?>(null) }
    // tick is the reload counter: any increment reruns the load effect.
    val tick = remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Pending done flags by task id. Because this is a state map, setting a flag recomposes the
    // cards that read it.
    val optimistic = remember { mutableStateMapOf<Long, Boolean>() }
    // Due buckets start open; tapping a bucket header folds it.
    var expanded by remember { mutableStateOf<Set<Any?>>(setOf("overdue", "today", "week", "later", "none")) }
    var showEditor by remember { mutableStateOf(false) }
    // Each dialog below is shown while its state is true or non-null, and its buttons set that
    // state back.
    var deleting by remember { mutableStateOf<TaskItem?>(null) }
    var creatingGroup by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<TaskGroupDef?>(null) }
    var deletingGroup by remember { mutableStateOf<TaskGroupDef?>(null) }

    // A change of any key cancels the load in progress and starts a new one, so only the latest
    // section and filter write their results.
    LaunchedEffect(section, status, tick.intValue) {
        try {
            // Only the section's own request decides success or error; the others keep their last
            // value when they fail.
            if (section == Nav.Activity) {
                activities.value = api.activities()
            } else {
                // Completed tasks are fetched for the completed section or for any filter other
                // than Open. For example, Assigned with Open asks for false, and Assigned with
                // another filter asks for true.
                val withCompleted = section == Nav.Completed || status != StatusFilter.Open
                tasks.value = api.tasks(section.scope, withCompleted)
            }
            error.value = null
            // runCatching would also swallow coroutine cancellation, so cancellation is rethrown;
            // any other failure keeps the previous value through getOrDefault.
            pool.value = runCatching { api.tasks("all", true) }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(pool.value)
            taskGroups.value = runCatching { api.groups() }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(taskGroups.value)
            dashboard.value = runCatching { api.dashboard() }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(dashboard.value)
            // The snapshot is stored only when the section's own request succeeded; a failure
            // there jumps to the catch and the cache stays as it was.
            slot.put(TasksSnapshot(tasks.value, pool.value, taskGroups.value, activities.value, dashboard.value))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // On failure the lists keep their last values, so a cached or earlier list stays on
            // screen with the error shown above it.
            error.value = userMessage(t)
        }
        // The flags are cleared after every finished load, whether it succeeded or not; a
        // cancelled load rethrows before reaching this line.
        optimistic.clear()
        // refreshing is reset only here, so the pull indicator stays until the load finishes.
        refreshing = false
    }
    // Keyed on Unit, the collection runs for the screen's whole life and is handed tick, the
    // counter that reruns the load.
    LaunchedEffect(Unit) { graph.realtime.events.collect(TaskChangedCollector(tick)) }

    // Tasks are routed by label, the short number, not by id.
    fun openTask(task: TaskItem) = nav.go(TaskRoute(task.label))

    fun toggleDone(task: TaskItem) {
        // next flips what the card shows. A completed task with no flag gives false, and a second
        // tap before the reload flips that flag back to true.
        val next = !(optimistic[task.id] ?: task.completed)
        optimistic[task.id] = next
        if (next) Haptics.confirm(view) else Haptics.tick(view)
        scope.launch {
            // On success, the reload clears the flag and shows the server's status. On failure,
            // the flag is removed at once so the card falls back to the task's own status.
            runCatching { completeTask(api, task, next) }
                .onSuccess { tick.intValue++ }
                .onFailure {
                    optimistic.remove(task.id)
                    error.value = it.userMessage()
                    Haptics.reject(view)
                }
        }
    }

    // Counts are recomputed only when the pool list changes, not on every recomposition.
    val counts: Map<Long, Pair<Int, Int>> = remember(pool.value) { subtaskCounts(pool.value.orEmpty()) }
    val shown = sectionTasks(tasks.value.orEmpty(), section, status)
    // The casts only widen the types; the builders look values up by task.id, a Long, so the keys
    // still match.
    @Suppress("UNCHECKED_CAST")
    val countsAny = counts as Map<Any?, Any?>
    @Suppress("UNCHECKED_CAST")
    val optimisticAny = optimistic as Map<Any?, Any?>
    // A String is a due bucket's key (fold or unfold it); a task is a done toggle.
    val onToggle: (Any?) -> Any? = { value ->
        when (value) {
            is String -> expanded = if (value in expanded) expanded - value else expanded + value
            is TaskItem -> toggleDone(value)
        }
        Unit
    }
    // Only TaskItem values act; anything else passed to these callbacks is ignored.
    val onDelete: (Any?) -> Any? = { (it as? TaskItem)?.let { task -> deleting = task } }
    val onOpen: (Any?) -> Any? = { (it as? TaskItem)?.let(::openTask) }
    // Activity rows pass a bare task id, so this variant builds the route from that id's label.
    val onOpenId: (Any?) -> Any? = { (it as? Long)?.let { id -> nav.go(TaskRoute(taskLabel(id))) } }

    Column(Modifier.fillMaxSize().background(colors.chat)) {
        Row(
            Modifier.fillMaxWidth().background(colors.panel).statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBox(KcIcons.chevronLeft, "返回") { nav.back() }
            Text("任务", Modifier.weight(1f).padding(start = 4.dp), color = colors.text, style = type.title)
            // The view mode buttons are hidden in the activity section, but mode keeps its value
            // for when another section is chosen.
            if (section != Nav.Activity) {
                IconBox(KcIcons.list, "列表", mode == ViewMode.List) { mode = ViewMode.List }
                IconBox(KcIcons.layoutGrid, "看板", mode == ViewMode.Board) { mode = ViewMode.Board }
                IconBox(KcIcons.signal, "概览", mode == ViewMode.Dashboard) { mode = ViewMode.Dashboard }
            }
            IconBox(KcIcons.plus, "新建任务") { showEditor = true }
        }
        Chips(Nav.entries, section, { it.label }) { section = it }
        // The status chips are hidden where the filter does not change what is listed. That covers
        // activity, the completed section (sectionTasks ignores status there) and the dashboard,
        // which reads the pool.
        if (section != Nav.Activity && section != Nav.Completed && mode != ViewMode.Dashboard) {
            Chips(StatusFilter.entries, status, { it.label }) { status = it }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))

        // Pulling sets refreshing and bumps tick; the load effect resets refreshing when it
        // finishes.
        PullToRefreshBox(refreshing, { refreshing = true; tick.intValue++ }, Modifier.weight(1f).fillMaxWidth()) {
            // A list counts as loaded once it is non-null, so a cached snapshot shows at once,
            // before any network answer.
            val loaded = if (section == Nav.Activity) activities.value != null else tasks.value != null
            val err = error.value
            when {
                // The full-screen error appears only when nothing is loaded; its retry bumps tick.
                !loaded && err != null -> ErrorBlock(err, { tick.intValue++ })
                !loaded -> CenterText("正在加载任务…")
                // Activity passes no tasks. onOpenId opens a task by id from an activity row,
                // onOpen is the card callback, and an empty feed falls through to the empty state
                // with its add button.
                section == Nav.Activity -> LazyColumn(
                    Modifier.fillMaxSize(),
                    content = FlatSectionItems(
                        emptyList(), colors, countsAny, optimisticAny, onToggle, onDelete,
                        activities.value.orEmpty(), onOpenId, onOpen, { showEditor = true },
                    ),
                )
                mode == ViewMode.Dashboard -> {
                    // The dashboard lists urgent tasks from the pool, which holds every visible
                    // task, so it is the same in every section.
                    val urgent = urgentTasks(pool.value.orEmpty())
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = DashboardItems(
                            urgent, dashboard.value ?: TaskDashboard(), colors, countsAny, optimisticAny, onToggle, onOpen,
                        ),
                    )
                }
                mode == ViewMode.Board -> {
                    // Tasks whose group id is null or not among the loaded groups go to the
                    // default column, so none are dropped: with groups {5}, a task in group 7
                    // lands there.
                    val ids = taskGroups.value.map { it.id }.toSet()
                    val columns = listOf(Triple<Long?, String, List<TaskItem>>(null, "默认分组", shown.filter { it.groupId == null || it.groupId !in ids })) +
                        taskGroups.value.map { g -> Triple(g.id, g.name, shown.filter { it.groupId == g.id }) }
                    LazyRow(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The board content class is invoked directly with the typed maps and
                        // callbacks, not through the Any? builders.
                        items(columns.size) { i ->
                            TaskBoardItemContent(
                                columns, colors, counts, optimistic, ::toggleDone, ::openTask, taskGroups.value,
                                { renaming = it }, { deletingGroup = it },
                            ).invoke(this, i)
                        }
                        // The add-group card is always the last column.
                        item { TaskBoardAddGroupCard(colors) { creatingGroup = true }.run { invoke() } }
                    }
                }
                // The due-bucket list is used only for the Open filter outside the completed
                // section; every other filter gets the flat list.
                status == StatusFilter.Open && section != Nav.Completed ->
                    DueBucketColumn(shown, expanded, countsAny, optimisticAny, onToggle, onDelete, onOpen, 0).invoke()
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = FlatSectionItems(
                        shown, colors, countsAny, optimisticAny, onToggle, onDelete, emptyList(), onOpenId, onOpen,
                        { showEditor = true },
                    ),
                )
            }
            // A failed reload over a shown list only puts the reason on top.
            if (loaded && err != null) {
                // Tapping the banner clears the error, which hides it until the next failure.
                Text(
                    err,
                    Modifier.align(Alignment.TopCenter).padding(top = 8.dp).clip(RoundedCornerShape(8.dp))
                        .background(colors.danger).clickable { error.value = null }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = colors.onFill,
                    style = type.caption,
                )
            }
        }
    }

    // A saved task closes the editor and reloads.
    if (showEditor) {
        TaskEditorSheet(graph, null, null, null, { showEditor = false }, {
            showEditor = false
            tick.intValue++
        })
    }
    deleting?.let { task ->
        ConfirmDialog("删除任务", "删除「${task.title}」后无法恢复。子任务和评论也会一起删除。", "删除", {
            // The dialog closes before the request is sent; a success reloads, and a failure shows
            // its message over the list.
            deleting = null
            scope.launch {
                runCatching { api.delete(task.id) }
                    .onSuccess { Haptics.confirm(view); tick.intValue++ }
                    .onFailure { error.value = it.userMessage(); Haptics.reject(view) }
            }
        }, { deleting = null })
    }
    if (creatingGroup) {
        // The name callback returns null on success and the error text on failure. creatingGroup
        // is cleared only on success, so a failed name keeps the dialog open.
        GroupNameDialog("新建分组", "", { creatingGroup = false }) { name ->
            runCatching { api.createGroup(name) }.fold({
                // The new group is appended locally, with no reload.
                taskGroups.value = taskGroups.value + it
                creatingGroup = false
                null
            }, { it.userMessage() })
        }
    }
    // Rename replaces the group with the same id in place, which keeps the column order.
    renaming?.let { group ->
        GroupNameDialog("重命名分组", group.name, { renaming = null }) { name ->
            runCatching { api.renameGroup(group.id, name) }.fold({ renamed ->
                taskGroups.value = taskGroups.value.map { if (it.id == renamed.id) renamed else it }
                renaming = null
                null
            }, { it.userMessage() })
        }
    }
    deletingGroup?.let { group ->
        ConfirmDialog("删除分组", "删除分组「${group.name}」？", "删除", {
            deletingGroup = null
            // Removal runs in the screen's coroutine scope after the dialog closes; deleteGroup
            // receives the screen's own group list, tick and error states.
            scope.launch { deleteGroup(api, group, taskGroups, tick, view, error) }
        }, { deletingGroup = null })
    }
}

/** Subtask (done, total) by parent id, counted from every task in [pool]. */
internal fun subtaskCounts(pool: List<TaskItem>): Map<Long, Pair<Int, Int>> =
    pool.filter { it.parentId != null }.groupBy { it.parentId!! }
        .mapValues { (_, subs) -> subs.count { it.completed } to subs.size }

/** The top-level tasks a section lists under [status]; the completed section lists only completed ones. */
internal fun sectionTasks(tasks: List<TaskItem>, section: Nav, status: StatusFilter): List<TaskItem> {
    // Subtasks never appear at top level; they show up only through the counts.
    val roots = tasks.filter { it.parentId == null }
    // The completed section ignores status. Open drops closed tasks, so a cancelled task shows
    // only under a filter other than Open or Completed.
    return when {
        section == Nav.Completed -> roots.filter { it.completed }
        status == StatusFilter.Open -> roots.filter { !it.closed }
        status == StatusFilter.Completed -> roots.filter { it.completed }
        else -> roots
    }
}

/** Open top-level tasks that are overdue or due today, from every section, soonest first. */
internal fun urgentTasks(pool: List<TaskItem>): List<TaskItem> =
    pool.filter { it.parentId == null && !it.closed }
        .filter { bucketOf(it).key == "overdue" || bucketOf(it).key == "today" }
        .sortedBy { localDateTimeOf(it.dueAt) }

/**
 * A 44dp round icon button. When active, it gets the active background and an accent icon, and
 * label is its content description.
 */
@Composable
private fun IconBox(icon: ImageVector, label: String, active: Boolean = false, onClick: () -> Unit) {
    val colors = KcTheme.colors
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(if (active) colors.active else colors.panel).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        KcIcon(icon, if (active) colors.accent else colors.text, size = 22.dp, contentDescription = label)
    }
}

/**
 * A scrolling row of chips. The selected chip is found by equality with selected and is drawn
 * filled and bold.
 */
@Composable
private fun <T> Chips(entries: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    val colors = KcTheme.colors
    Row(
        Modifier.fillMaxWidth().background(colors.panel).horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        entries.forEach { entry ->
            val on = entry == selected
            Text(
                label(entry),
                Modifier.clip(RoundedCornerShape(16.dp)).background(if (on) colors.fill else colors.panelMuted)
                    .clickable { onSelect(entry) }.padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (on) colors.onFill else colors.muted,
                style = KcTheme.type.secondary,
                fontWeight = if (on) FontWeight.W700 else FontWeight.W500,
            )
        }
    }
}

/**
 * A flat section ([FlatSectionItems]): the activity feed by day when [activities] holds any,
 * else the task cards. [counts] are subtask (done, total) and [optimistic] the pending done flags,
 * both by task id; [onToggle] flips a task, [onDelete] asks to delete it (long press), [onOpen]
 * opens a task by id and [onSelect] opens a task card. An empty section offers [onAdd].
 */
internal fun flatSectionItems(
    tasks: List<Any?>,
    colors: KcColors,
    counts: Map<Any?, Any?>,
    optimistic: Map<Any?, Any?>,
    onToggle: (Any?) -> Any?,
    onDelete: (Any?) -> Any?,
    activities: List<Any?>,
    onOpen: (Any?) -> Any?,
    onSelect: (Any?) -> Any?,
    onAdd: () -> Unit,
    scope: LazyListScope,
) {
    // A non-empty activity list takes over: the feed is drawn and tasks are ignored.
    val feed = activities.filterIsInstance<TaskActivity>()
    if (feed.isNotEmpty()) {
        // groupBy keeps the order of first appearance, so days follow the feed's order. A
        // createdAt for which localDateTimeOf gives null falls under a null day, keyed day-null.
        feed.groupBy { localDateTimeOf(it.createdAt)?.toLocalDate() }.forEach { (day, rows) ->
            scope.item(key = "day-$day", content = activityDayHeader(day, colors))
            scope.items(rows.size, key = { "activity-${rows[it].id}" }) { i -> ActivityRow(rows[i], colors, onOpen) }
        }
        return
    }
    val items = tasks.filterIsInstance<TaskItem>()
    // With no tasks, a single empty item offers onAdd.
    if (items.isEmpty()) {
        scope.item(key = "empty") {
            Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("这里还没有内容", color = colors.muted, style = KcTheme.type.secondary)
                PrimaryButton("新建任务", onAdd, Modifier.padding(top = 14.dp))
            }
        }
        return
    }
    scope.items(items.size, key = { items[it].id }) { i ->
        val task = items[i]
        // onSelect opens the card. A task with no counts entry gets null, and TaskCard then falls
        // back to the task's own fields.
        TaskCard(
            task, counts[task.id] as? Pair<Int, Int>, optimistic[task.id] as? Boolean,
            { onToggle(it) }, { onSelect(it) }, { onDelete(it) },
        )
    }
}

/**
 * The due-bucket list of open tasks ([DueBucketItems]): a header per bucket (overdue, today,
 * the next 7 days, later, no due time) that folds it when it is not in [expanded]. [onToggle] gets
 * a bucket's key from its header and a task from its done circle; [onDelete] and [onOpen] get a
 * task on long press and tap. [counts] and [optimistic] as in [flatSectionItems].
 */
internal fun dueBucketItems(
    tasks: List<Any?>,
    expanded: Set<Any?>,
    onToggle: (Any?) -> Any?,
    colors: KcColors,
    counts: Map<Any?, Any?>,
    optimistic: Map<Any?, Any?>,
    onDelete: (Any?) -> Any?,
    onOpen: (Any?) -> Any?,
    scope: LazyListScope,
) {
    val items = tasks.filterIsInstance<TaskItem>()
    if (items.isEmpty()) {
        scope.item(key = "empty") { EmptyTasksText(colors) }
        return
    }
    // Buckets appear by their order field, not by the order tasks arrive in; buckets with no tasks
    // get no header.
    items.groupBy { bucketOf(it) }.toSortedMap(compareBy { it.order }).forEach { (bucket, rows) ->
        val open = bucket.key in expanded
        // The header is drawn even when its bucket is folded, so it can be tapped to open the
        // bucket again.
        scope.item(key = "bucket-${bucket.key}") {
            TaskBucketItem({ onToggle(it) }, bucket, !open, colors, rows).invoke(this)
        }
        if (open) {
            // Within a bucket, tasks run by due time; sortedBy puts null times first and keeps the
            // input order among equal times.
            val sorted = rows.sortedBy { localDateTimeOf(it.dueAt) }
            scope.items(sorted.size, key = { sorted[it].id }) { i ->
                val task = sorted[i]
                Box(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                    TaskCard(
                        task, counts[task.id] as? Pair<Int, Int>, optimistic[task.id] as? Boolean,
                        { onToggle(it) }, { onOpen(it) }, { onDelete(it) },
                    )
                }
            }
        }
    }
}

/** [dueBucketItems] in its own lazy column ([DueBucketColumn]). */
@Composable
internal fun dueBucketColumn(
    tasks: List<Any?>,
    expanded: Set<Any?>,
    counts: Map<Any?, Any?>,
    optimistic: Map<Any?, Any?>,
    onToggle: (Any?) -> Any?,
    onDelete: (Any?) -> Any?,
    onOpen: (Any?) -> Any?,
) {
    // The column fills the space it is given and reads its colors from the theme itself.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp),
        content = DueBucketItems(tasks, expanded, onToggle, KcTheme.colors, counts, optimistic, onDelete, onOpen),
    )
}

/**
 * The dashboard ([DashboardItems]): the counts card, then the urgent [tasks]. A task's done
 * circle goes to [onToggle]; a tap opens it through [onOpen], the slot that class hands its
 * second callback to.
 */
internal fun dashboardItems(
    tasks: List<Any?>,
    dashboard: TaskDashboard,
    colors: KcColors,
    counts: Map<Any?, Any?>,
    optimistic: Map<Any?, Any?>,
    onToggle: (Any?) -> Any?,
    onOpen: (Any?) -> Any?,
    scope: LazyListScope,
) {
    val items = tasks.filterIsInstance<TaskItem>()
    // The counts card and the urgent label always come first, even when there are no urgent tasks.
    scope.item(key = "dashboard") { DashboardCardItem(dashboard, colors) }
    scope.item(key = "urgent") { UrgentSectionLabel(items) }
    if (items.isEmpty()) {
        scope.item(key = "empty") { EmptyDashboardText(colors) }
        return
    }
    // The maps are cast back to their typed form for the content class.
    @Suppress("UNCHECKED_CAST")
    val content = DashboardItemContent(
        items, counts as Map<Long, Pair<Int, Int>>, optimistic as Map<Long, Boolean>, { onToggle(it) }, { onOpen(it) },
    )
    // The item content is called as the class's own composable invoke, not handed on as a lambda.
    scope.items(items.size, key = { items[it].id }) { i -> content.invoke(this, i) }
}

@Composable
private fun ActivityRow(activity: TaskActivity, colors: KcColors, onOpen: (Any?) -> Any?) {
    val type = KcTheme.type
    Row(
        Modifier.fillMaxWidth().clickable(onClick = ActivityOpenAction({ onOpen(it) }, activity))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val actor = activity.actor
        // An activity without an actor shows a ? avatar with id 0, and an empty name in its text.
        Avatar(actor?.avatarUrl, actor?.displayName ?: "?", actor?.id ?: 0L, 32.dp)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(
                activityText(activity.type, actor?.displayName.orEmpty(), activity.payload),
                color = colors.text,
                style = type.body,
            )
            // The task title line appears only when the title is non-blank.
            activity.taskTitle?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = colors.muted, style = type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Text(clockOf(activity.createdAt), color = colors.subtle, style = type.caption)
    }
}
