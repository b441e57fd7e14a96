/*
 * Renders the bot home screen: a public square of bots and a tab listing the user's own bots, with
 * create, edit, install, key reset and delete actions. A screen-cache slot holds the square's
 * first page and the user's bots, so a cached pair is shown at once while a fresh load runs. One
 * effect keyed on query and tick does all loading; refresh, retry, save, install and delete bump
 * tick instead of calling the list APIs again. The page state swaps in the editor or docs page,
 * and nullable bot fields each drive one dialog opened from the long-press menu. BotRow draws the
 * row used by both tabs.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.tasks.ChoiceDialog
import ink.kuke.chat.feature.tasks.ConfirmDialog
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.components.KcLoading
import ink.kuke.chat.ui.components.KcOverlineLabel
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.components.KcSegmentedControl
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.BotRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 机器人主页 —— 广场（搜索）+ 「我的机器人」管理。 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun BotsScreen(graph: AppGraph) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    val haptic = LocalView.current
    // Remembered without keys, so one BotApi instance lives for as long as this screen stays in
    // composition.
    val api = remember { BotApi(graph.api) }
    // Read on each recomposition; comparisons against user?.id decide which bots count as the
    // user's own.
    val user = graph.session.session.value?.user
    // List shows this screen; Editor and Docs replace it through the early return below.
    var page by remember { mutableStateOf<BotsPage>(BotsPage.List) }

    var tab by remember { mutableStateOf(BotsTab.Square) }
    // Part of the load effect's key; a non-empty value makes that effect debounce before fetching.
    var query by remember { mutableStateOf("") }
    // 缓存广场首页与「我的机器人」；命中即展示，后台刷新。
    val cache = remember(graph) { graph.screenCache.slot<Pair<BotSquarePage, List<Bot>>>("bots") }
    // Read once per cache slot; the initial values of the list states below come from it.
    val cached = remember(cache) { cache.get() }
    var square by remember { mutableStateOf(cached?.first) }
    // Kept apart from square so the rows have a list even when square is null, and start empty
    // when nothing is cached.
    var squareItems by remember { mutableStateOf(cached?.first?.items ?: emptyList()) }
    var mine by remember { mutableStateOf(cached?.second ?: emptyList()) }
    // Starts true only on a cache miss, so a cache hit skips the spinner and the list shows while
    // the effect reloads in the background.
    var loading by remember { mutableStateOf(cached == null) }
    var refreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Each of these nullable fields shows its dialog while it is non-null, and the dialog closes
    // when the field is reset to null.
    var menuBot by remember { mutableStateOf<Bot?>(null) }
    var installBot by remember { mutableStateOf<Bot?>(null) }
    var rotateBot by remember { mutableStateOf<Bot?>(null) }
    var deleteBot by remember { mutableStateOf<Bot?>(null) }
    var keyText by remember { mutableStateOf<String?>(null) }
    // Counter used only as an effect key: bumping it, for example 0 to 1, restarts the load effect
    // and cancels any run still in progress.
    var tick by remember { mutableIntStateOf(0) }
    var toast by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // The effect resets toast to null after showing it, so setting the same message again still
    // changes the key and shows it again.
    LaunchedEffect(toast) {
        toast?.let { context.toast(it); toast = null }
    }

    /** 首屏加载 / 搜索（300ms 防抖）/ 刷新重载。 */
    LaunchedEffect(query, tick) {
        // A new query restarts the effect and cancels a pending delay, so a fetch runs only after
        // 300 ms without typing; an empty query, which is the first load or a refresh, fetches at
        // once.
        if (query.isNotEmpty()) delay(300)
        // Cleared before each attempt so an earlier failure does not keep the error screen up
        // after a later success.
        error = null
        runCatching {
            val p = api.square(query)
            square = p; squareItems = p.items
            // A failure here is swallowed on purpose: the previous mine list stays, and the square
            // result is still shown and cached.
            runCatching { mine = api.mine() }
            // 只缓存默认查询的结果，搜索结果不缓存
            if (query.isEmpty()) cache.put(p to mine)
        }.onFailure { error = it.userMessage() }
        // Runs after both success and failure, ending the first-load spinner and the
        // pull-to-refresh indicator.
        loading = false; refreshing = false
    }

    // Returning early skips the list and every dialog below while the editor or docs page is
    // shown.
    when (val ed = page) {
        is BotsPage.Editor -> {
            // Bumping tick on save reloads both lists so the new or edited bot appears.
            BotEditorPage(graph, ed.bot, onBack = { page = BotsPage.List }, onSaved = { page = BotsPage.List; tick++ })
            return
        }
        BotsPage.Docs -> {
            BotDocsPage(onBack = { page = BotsPage.List })
            return
        }
        BotsPage.List -> Unit
    }

    KcPage(
        "机器人", { nav.back() },
        subtitle = "把别人做好的机器人加进你管理的群",
        actions = {
            val interaction = rememberInteraction()
            Box(
                Modifier.size(44.dp).pressScale(interaction, 0.9f).clip(CircleShape)
                    .clickable(interactionSource = interaction, indication = null) { page = BotsPage.Editor(null) },
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.plus, c.text, size = 22.dp, contentDescription = "创建机器人")
            }
        },
    ) {
        // The pull gesture raises the indicator and bumps tick; the load effect lowers it when it
        // finishes.
        PullToRefreshBox(refreshing, { refreshing = true; tick++ }, Modifier.fillMaxSize()) {
            val err = error
            when {
                loading -> KcLoading()
                // Retry sets loading so the spinner replaces the error screen until the effect
                // finishes.
                err != null && square == null -> ErrorState(err, { loading = true; tick++ })
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 18.dp)) {
                    // The sticky header keeps the tab control pinned; its opaque background stops
                    // rows from showing through while they scroll underneath.
                    stickyHeader {
                        Column(Modifier.fillMaxWidth().background(c.list)) {
                            KcSegmentedControl(
                                BotsTab.entries, tab,
                                label = { it.label }, badge = {},
                                onSelect = { tab = it },
                                modifier = Modifier.padding(12.dp),
                            )
                            HorizontalDivider(color = c.border)
                        }
                    }
                    when (tab) {
                        BotsTab.Square -> {
                            if (squareItems.isEmpty()) item {
                                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Spacer(Modifier.height(80.dp))
                                    Text("广场还没有机器人", color = c.muted, style = t.body)
                                }
                            }
                            else {
                                // Keying by id keeps each row's state attached to its bot when the
                                // list is reloaded or reordered.
                                items(squareItems, key = { it.id }) { bot ->
                                    BotRow(
                                        bot, isMine = bot.ownerId == user?.id,
                                        onClick = { nav.go(BotRoute(bot.id)) },
                                        onLongClick = { menuBot = bot },
                                    )
                                }
                            }
                            // The "loading more" row applies only to the default, unsearched
                            // square, and only when the last page reported more to come.
                            if (loadingMore && query.isEmpty() && square?.hasMore == true) item {
                                Row(Modifier.fillMaxWidth().padding(15.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = c.accent)
                                    Text("  正在读取更多", color = c.subtle, style = t.caption)
                                }
                            }
                        }
                        // Unlike square rows, which open the detail route, a row here opens the
                        // editor directly.
                        BotsTab.Mine -> {
                            item {
                                KcOverlineLabel("我的机器人", modifier = Modifier.padding(horizontal = 16.dp, vertical = 5.dp))
                            }
                            // The empty state offers the docs and the editor, the two first steps
                            // for someone with no bots yet.
                            if (mine.isEmpty()) item {
                                Column(Modifier.fillMaxWidth().padding(horizontal = 34.dp, vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Spacer(Modifier.height(40.dp))
                                    Text("还没有创建过机器人", color = c.text, style = t.rowTitle, modifier = Modifier.padding(top = 12.dp))
                                    Text("按开发文档写好程序并跑起来后，注册一个机器人，其他人就能在广场找到它。",
                                        color = c.muted, style = t.secondary, modifier = Modifier.padding(top = 8.dp))
                                    Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        KcButton("查看开发文档", { page = BotsPage.Docs }, Modifier.width(132.dp), filled = false)
                                        KcButton("注册机器人", { page = BotsPage.Editor(null) }, Modifier.width(132.dp))
                                    }
                                }
                            }
                            else {
                                items(mine, key = { it.id }) { bot ->
                                    BotRow(bot, isMine = true, onClick = { page = BotsPage.Editor(bot) }, onLongClick = { menuBot = bot })
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (menuBot != null) {
        // Local copy, so the menu lambdas still hold the bot after menuBot is set back to null.
        val bot = menuBot!!
        val owner = bot.ownerId == user?.id
        // Entries depend on state and ownership: a disabled bot that is not the user's own gets
        // only view; an enabled bot the user owns gets all five entries.
        val items = buildList {
            add("view" to "查看详情")
            if (!bot.disabled) add("install" to "添加到群聊")
            if (owner) {
                add("edit" to "编辑资料")
                add("rotate" to "重置 Key")
                add("delete" to "删除")
            }
        }
        // menuBot is cleared before the choice is handled, so the menu closes as the chosen dialog
        // or page opens.
        ChoiceDialog(bot.name, items, onChoose = {
            menuBot = null
            when (it) {
                "view" -> nav.go(BotRoute(bot.id))
                "install" -> installBot = bot
                "edit" -> page = BotsPage.Editor(bot)
                "rotate" -> rotateBot = bot
                "delete" -> deleteBot = bot
            }
        }, onDismiss = { menuBot = null })
    }
    // On completion the dialog's message is toasted and tick reloads, so the lists show fresh
    // data.
    installBot?.let { bot ->
        InstallToGroupDialog(graph, bot, { msg ->
            installBot = null; toast = msg; tick++
        }, { installBot = null })
    }
    rotateBot?.let { bot ->
        ConfirmDialog(
            title = "重置 Key",
            message = "旧 Key 会立刻失效，正在用它的程序要换成新 Key 才能继续工作。确定重置「${bot.name}」的 Key 吗？",
            confirmText = "重置",
            onConfirm = {
                rotateBot = null
                scope.launch {
                    // On success the returned key goes to keyText, which opens the key dialog at
                    // the end; a failure only toasts.
                    runCatching { keyText = api.rotateKey(bot.id) }
                        .onFailure { toast = it.userMessage() }
                }
            },
            onDismiss = { rotateBot = null },
        )
    }
    deleteBot?.let { bot ->
        ConfirmDialog(
            title = "删除机器人",
            message = "删除「${bot.name}」后，它会从所有群里移除，且无法恢复。",
            confirmText = "删除",
            onConfirm = {
                deleteBot = null
                scope.launch {
                    // tick is bumped only if delete did not throw, so the lists reload only after
                    // a successful deletion.
                    runCatching { api.delete(bot.id); tick++ }
                        .onFailure { toast = it.userMessage() }
                }
            },
            onDismiss = { deleteBot = null },
        )
    }
    // Shown after a successful key reset and closed by clearing keyText.
    keyText?.let { key -> KeyDialog(key, title = "新的 Key", onDismiss = { keyText = null }) }
}

/** 广场 / 我的机器人通用行：头像 + 名称 + 徽标 + 介绍 + 评分·群数。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BotRow(bot: Bot, isMine: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // One interaction source drives both the press scale and the click; indication is null, so the
    // scale is the only press feedback.
    val interaction = rememberInteraction()
    Row(
        Modifier.fillMaxWidth().heightIn(min = 72.dp)
            .pressScale(interaction, 0.98f)
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BotAvatar(bot, size = 48.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight(1f) gives the name whatever space is left, so the tags keep their width
                // and a long name ends in an ellipsis.
                Text(bot.name, color = c.text, style = t.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                if (!bot.isPublic) Tag("私有", c.warn)
                if (bot.disabled) Tag("已停用", c.danger)
                if (isMine) Tag("我的", c.ok)
            }
            // A null or blank description falls back to the placeholder text.
            val desc = bot.description?.takeIf { it.isNotBlank() } ?: "这个机器人还没有写介绍"
            Text(desc, color = c.muted, style = t.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Stars appear only for an average above zero; for example 4.5 shows stars and
                // ratingText(4.5), while null or 0 shows the no-rating label.
                bot.ratingAverage?.takeIf { it > 0 }?.let { avg ->
                    Stars(avg, 12.dp)
                    Text(ratingText(avg), color = c.text, style = t.caption)
                } ?: Text("暂无评分", color = c.subtle, style = t.caption)
                // The install count is always shown, even when there is no rating.
                Text("· ${bot.installCount} 群", color = c.muted, style = t.caption)
            }
        }
    }
}
