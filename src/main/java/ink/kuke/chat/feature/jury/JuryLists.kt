/*
 * Builds the jury screens in Compose: the user's own reviews, the public bulletin, a single public
 * case, the ranking board and the rules handbook, plus shared chips, bullets and list footers.
 * Each page keeps its state in remembered holders and runs a LaunchedEffect keyed on a filter and
 * a refresh counter; the effect calls ctx.api, and the page renders a loading, error, empty or
 * list branch from that state. Pull-to-refresh and retry buttons bump the counter to rerun the
 * effect, and filter chips change the other key. Results are written to named slots in
 * ctx.graph.screenCache, so reopening a page shows the last copy before the fresh load lands; the
 * list pages cache only their unfiltered first page. Load-more footers fetch the next page at an
 * offset equal to the number of rows already held and append it.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.collections.mapOf
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.EmptyState
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.core.data.get
import ink.kuke.chat.ui.components.KcLoading
import ink.kuke.chat.ui.components.KcPage
import kotlinx.coroutines.launch
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.feature.tasks.SectionLabel
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope

// Why a case's content is not shown: reason key to (title, explanation).
private val HiddenReasons = mapOf(
    "group_message" to ("群聊消息不公示内容" to "群聊里的话是说给群成员听的。为了保护群聊隐私，这类案件只公示举报理由、结论、等级、票数和用时，不展示消息原文。"),
    "clean" to ("认定不违规，不公示内容" to "委员认定这条内容没有违规。把原文挂出来等于公开「此人被举报过」，所以这里只公示结论和票数。"),
    "sensitive" to ("涉及隐私，不公示内容" to "这类案件的内容本身可能包含他人的个人信息，公示会造成二次伤害。"),
    "overturned" to ("结论已被改判，内容已撤下" to "这个案件定案后经申诉或复核被改判，原先公示的内容已撤下。"),
)

/**
 * Row of tappable pills, one per (key, label) pair. A pill is highlighted when its key equals
 * selected, so a selected value that matches no key highlights none. Tapping passes the key, not
 * the label, to onSelect, and it fires even for the pill that is already active. The caller owns
 * the selection state.
 */
@Composable
fun FilterChips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val colors = KcTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { (key, label) ->
            val active = key == selected
            // Clip comes before background and clickable so both the fill and the ripple follow
            // the rounded corners. Padding comes last, so it sits inside the touch area.
            Box(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (active) colors.accentSoft else colors.panelMuted)
                    .clickable { onSelect(key) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                androidx.compose.material3.Text(
                    label,
                    color = if (active) colors.accent else colors.muted,
                    style = KcTheme.type.secondary,
                    fontWeight = if (active) FontWeight.W600 else FontWeight.W400,
                )
            }
        }
    }
}

/**
 * Lists the user's own votes with an all/open/closed filter, a stats header, pull-to-refresh and
 * paging. Every state holder is seeded from the "jury.mine" cache slot. With a cached triple the
 * list appears at once and loadingSt starts false; without one it starts true and shows the
 * loading text until the first request ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JuryMinePage(ctx: JuryCtx) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val filterSt = remember { mutableStateOf("all") } // all | open | closed
    // The slot is remembered per graph so the same named cache entry is reused across
    // recompositions. It holds the rows, total and stats of the unfiltered first page.
    val cacheSlot = remember(ctx.graph) { ctx.graph.screenCache.slot<Triple<List<VoteItem>, Int, MyStats?>>("jury.mine") }
    val cachedMine = remember(cacheSlot) { cacheSlot.get() }
    val rowsSt = remember { mutableStateOf(cachedMine?.first ?: emptyList<VoteItem>()) }
    val totalSt = remember { mutableIntStateOf(cachedMine?.second ?: 0) }
    val statsSt = remember { mutableStateOf<MyStats?>(cachedMine?.third) }
    val loadingSt = remember { mutableStateOf(cachedMine == null) }
    val refreshingSt = remember { mutableStateOf(false) }
    val loadingMoreSt = remember { mutableStateOf(false) }
    val errorSt = remember { mutableStateOf<String?>(null) }
    // Counter bumped by pull-to-refresh. It is used only as an effect key, so the same filter can
    // be reloaded.
    val tickSt = remember { mutableIntStateOf(0) }
    val filter = filterSt.value
    val tick = tickSt.intValue

    // Runs on entry and again whenever the filter or tick changes, cancelling the previous run. It
    // always reloads from offset 0 and replaces the rows rather than appending.
    LaunchedEffect(filter, tick) {
        try {
            val f = filterSt.value
            // "all" maps to a null state, so no state filter is sent; "open" or "closed" is passed
            // as is.
            val page = ctx.api.votes(0, state = if (f == "all") null else f)
            rowsSt.value = page.items
            totalSt.intValue = page.total
            // Stats are optional: a failed request keeps the previous value
            val s = runCatching { ctx.api.myStats() }.getOrNull()
            statsSt.value = s ?: statsSt.value
            errorSt.value = null
            // Only the unfiltered view is cached, because this slot also seeds the page under the
            // "all" filter. A filtered page stored here would reappear as the full list next time.
            if (filterSt.value == "all") cacheSlot.put(Triple(page.items, page.total, statsSt.value))
        } catch (e: Throwable) {
            // The message is rendered only when no rows are on screen. With rows present, the old
            // list stays and the error is not displayed.
            errorSt.value = userMessage(e)
        } finally {
            // Both flags are cleared in finally, so a failure also ends the loading text and the
            // pull indicator.
            loadingSt.value = false
            refreshingSt.value = false
        }
    }

    KcPage(title = "我的评审", onBack = { ctx.back() }) {
        Column(Modifier.fillMaxSize()) {
            // Changing the filter re-keys the effect. loadingSt is raised, but the loading text
            // appears only when there are no rows, so the previous filter's rows stay visible
            // until the new page replaces them.
            FilterChips(
                listOf("all" to "全部", "open" to "未定案", "closed" to "已定案"),
                filterSt.value,
                onSelect = { filterSt.value = it; loadingSt.value = true },
            )
            // Refreshing sets the indicator and bumps tick; the effect's finally block lowers the
            // indicator again.
            PullToRefreshBox(
                isRefreshing = refreshingSt.value,
                onRefresh = { refreshingSt.value = true; tickSt.intValue += 1 },
                modifier = Modifier.weight(1f),
            ) {
                // Branch order matters. Loading and error take over only while the list is empty,
                // so a reload or a failed refresh over existing rows keeps those rows shown. The
                // closed filter gets its own empty text.
                when {
                    loadingSt.value && rowsSt.value.isEmpty() -> EmptyState("加载中…")
                    errorSt.value != null && rowsSt.value.isEmpty() -> ErrorState(errorSt.value!!)
                    rowsSt.value.isEmpty() -> EmptyState(if (filter == "closed") "暂无已定案的评审" else "暂无评审记录")
                    else -> {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The header item holds the hint line and, under the "all" filter
                            // only, the stats card. myStats is fetched without any state filter.
                            item("hdr") {
                                PullHints()
                                val s = statsSt.value
                                if (s != null && filter == "all") JuryMineStats(s, type, colors)
                            }
                            // Rows are keyed by caseId so they keep their identity across appends
                            // and refreshes.
                            items(rowsSt.value, key = { it.caseId }) { v ->
                                JuryVoteRow(v, colors, ctx, type)
                            }
                            item("foot") {
                                // The footer disappears once the row count reaches total. For
                                // example, 20 loaded of 35 shows the button; after a second page
                                // of 15 rows, 35 reaches 35 and it hides.
                                LoadMoreFooter(rowsSt.value.size, totalSt.intValue, loadingMoreSt.value) {
                                    // Ignores taps while a page is in flight. Without this, two
                                    // requests with the same offset would append the same page
                                    // twice.
                                    if (loadingMoreSt.value) return@LoadMoreFooter
                                    loadingMoreSt.value = true
                                    // Launched in the page's remembered scope rather than an
                                    // effect, so it keeps running if the footer scrolls out of
                                    // composition. It is cancelled only when the page itself
                                    // leaves.
                                    scope.launch {
                                        try {
                                            val f = filterSt.value
                                            // The offset is the number of rows already held, so
                                            // the next page starts right after them. The current
                                            // filter is mapped the same way as in the first load.
                                            val page = ctx.api.votes(
                                                rowsSt.value.size,
                                                state = if (f == "all") null else f,
                                            )
                                            // Pages are appended, so case ids must be unique
                                            // across pages to keep the item keys distinct.
                                            rowsSt.value = rowsSt.value + page.items
                                            // total is taken from each page, so the footer follows
                                            // the count the latest response reports.
                                            totalSt.intValue = page.total
                                            errorSt.value = null
                                        } catch (e: Throwable) {
                                            errorSt.value = userMessage(e)
                                        } finally {
                                            loadingMoreSt.value = false
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 公示栏：按结论筛选、可下拉刷新的公示案件列表。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JuryBulletinPage(ctx: JuryCtx) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    // Holds "all", "violation" or "clean". Any value but "all" is sent as the outcome filter;
    // "all" becomes null through takeIf.
    val filter = remember { mutableStateOf("all") }
    // 缓存“全部”筛选下的首屏结果和总数，再次进入时先显示缓存。
    val cache = remember(ctx.graph) { ctx.graph.screenCache.slot<Pair<List<PublicCase>, Int>>("jury.bulletin") }
    val seed = remember(cache) { cache.get() }
    val rows = remember { mutableStateOf(seed?.first ?: emptyList<PublicCase>()) }
    val total = remember { mutableIntStateOf(seed?.second ?: 0) }
    // Starts true only when there is no cached seed, so a cached list shows without the loading
    // text.
    val loading = remember { mutableStateOf(seed == null) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val tick = remember { mutableIntStateOf(0) }

    // Keyed on filter and tick, like the "mine" page. runCatching turns a failed request into an
    // error message and leaves the previous rows untouched.
    LaunchedEffect(filter.value, tick.intValue) {
        runCatching {
            val items = ctx.api.publicCases(0, outcome = filter.value.takeIf { it != "all" })
            rows.value = items.items
            total.intValue = items.total
            error.value = null
            if (filter.value == "all") cache.put(items.items to items.total)
        }.onFailure { error.value = it.userMessage() }
        // Cleared after either outcome, since runCatching does not rethrow the exception.
        loading.value = false
        refreshing.value = false
    }
    KcPage(
        title = "公示栏",
        onBack = { ctx.back() },
    ) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // The delay in the notice is read from the config's publishDelayHours on each
            // composition.
            Text(
                text = "定案满 ${ctx.config.rules.publishDelayHours} 小时、且没有待处理申诉的案件才会公示。认定不违规的案件只公示结论和票数，不带内容。",
                color = colors.muted,
                style = type.caption,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            FilterChips(
                listOf("all" to "全部", "violation" to "违规", "clean" to "不违规"),
                filter.value,
            ) {
                // Raising loading here makes JuryPullContent replace the list with the loading
                // text at once. On the "mine" page, old rows stay visible instead.
                filter.value = it
                loading.value = true
            }
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    refreshing.value = true
                    tick.intValue = tick.intValue + 1
                },
                modifier = Modifier.weight(1f),
            ) {
                // The state holders are passed whole, so the content can read them and its retry
                // and load-more actions can write back into them.
                JuryPullContent(colors, ctx, type, scope, loading, error, rows, tick, total, loadingMore, filter)
            }
        }
    }
}

/**
 * Public case page: loads a public case by id (cached per id), offers a retry on error,
 * and shows the case content or the reason it is not shown.
 */
@Composable
fun JuryPublicCasePage(ctx: JuryCtx, caseId: Long) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val graph = ctx.graph
    // One cache entry per case id, so opening one case never shows another case's data.
    val cacheKey = "jury.public.$caseId"
    val slot = remember(graph, caseId) { ctx.graph.screenCache.slot<PublicCase>(cacheKey) }
    // Remembered per caseId and seeded from that case's slot; it stays null when nothing is cached
    // yet.
    var pc by remember(caseId) { mutableStateOf(slot.get()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Always fetches, even with a cached copy. On success the fresh case replaces the shown one
    // and is cached. On failure the cached copy, if any, stays on screen and the error is not
    // rendered.
    LaunchedEffect(caseId, reload) {
        runCatching { ctx.api.publicCase(caseId) }.onSuccess { pc = it; error = null; slot.put(it) }
            .onFailure { error = it.userMessage() }
    }
    KcPage(title = publicNo(caseId), onBack = { ctx.back() }) {
        when {
            // The error block appears only when no case is held. Its retry bumps reload, which
            // reruns the effect.
            pc == null && error != null -> ErrorBlock(error!!, { reload++ })
            pc == null -> CenterText("正在加载…")
            else -> {
                val c = pc!!
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Card { JuryPublicCaseContent(c, type, colors, ctx) }
                    val content = c.content
                    // A non-null content means the case is published with its text. Otherwise
                    // contentHiddenReason selects the explanation.
                    if (content != null) {
                        // 内容可展示：原文（+ 有图时的数量提示，图片不展示）。
                        Text("被举报的内容", color = colors.muted, style = type.group)
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.panel)
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Null text falls back to a placeholder. Images are only counted,
                            // never rendered.
                            Text(content.text ?: "（没有文字）", color = colors.text, style = type.body)
                            if (content.imageCount > 0) {
                                Text("含 ${content.imageCount} 张图片（不展示）", color = colors.muted, style = type.caption)
                            }
                        }
                    } else {
                        // 内容不公示：按隐藏原因给出标题和说明。
                        val reason = HiddenReasons[c.contentHiddenReason]
                        // A reason key that is null or missing from HiddenReasons yields no pair.
                        // The generic title then shows and the explanation line is dropped.
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.panelMuted)
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(reason?.first ?: "这个案件不公示内容", color = colors.text, style = type.rowTitle)
                            reason?.second?.let {
                                Text(it, color = colors.muted, style = type.secondary)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 排行榜页：按周期（本周/本月/累计）加载排行榜并写入页面缓存，支持下拉刷新。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JuryRankingPage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val ty = KcTheme.type

    var period by remember { mutableStateOf("week") }
    // Seeded only from the week entry because "week" is the initial period. Each period has its
    // own key, "jury.board.<period>".
    var board by remember { mutableStateOf<Leaderboard?>(ctx.graph.screenCache.get<Leaderboard>("jury.board.week")) }
    var loading by remember { mutableStateOf(board == null) }
    // tick is bumped by pull-to-refresh and by retry to rerun the effect for the current period.
    var refreshing by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }; var tick by remember { mutableIntStateOf(0) }
    // Each success is stored under the period that was requested, so switching back later can show
    // that board immediately.
    LaunchedEffect(period, tick) {
        runCatching { ctx.api.leaderboard(period) }
            .onSuccess { it -> board = it; error = null; ctx.graph.screenCache.put("jury.board.$period", it) }
            .onFailure { error = it.userMessage() }
        loading = false; refreshing = false
    }
    KcPage("排行榜", onBack = { ctx.back() }) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // If the new period has a cached board, it is shown at once and the fetch refreshes it
            // quietly. Otherwise loading hides the previous period's board until the request ends.
            FilterChips(listOf("week" to "本周", "month" to "本月", "all" to "累计"), period) { it ->
                period = it
                val cached: Leaderboard? = ctx.graph.screenCache.get<Leaderboard>("jury.board.$it")
                // 有缓存直接展示，否则进入加载态
                if (cached != null) board = cached else loading = true
            }
            // The positional arguments are isRefreshing, onRefresh and modifier.
            PullToRefreshBox(refreshing, { refreshing = true; tick++ }, Modifier.weight(1f)) {
                when {
                    loading -> KcLoading()
                    // An error hides the list even when a board is already loaded. Retry raises
                    // loading, so the spinner shows during the new request. The fallback text
                    // covers a null board with no message.
                    error != null || board == null -> ErrorState(error ?: "暂未连接", { loading = true; tick++ })
                    else -> LazyColumn(Modifier.fillMaxSize()) { items(board!!.items, key = { it.rank }) { RankItem(c, it, ty) } }
                }
            }
        }
    }
}

/** 完整的审核体系：规则页，常驻可查；委员须知并入同一页。 */
@Composable
fun JuryHandbookPage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // Holds "rules" or "guide"; any other value falls to the guide branch.
    var tab by remember { mutableStateOf("rules") } // rules | guide
    // Start from the cached rules, if any, while the fresh copy loads.
    var rules by remember { mutableStateOf<ModerationRules?>(ctx.graph.screenCache.get<ModerationRules>("jury.rules")) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var reloads by remember { mutableIntStateOf(0) }
    // Runs once on entry and again on each retry. A fresh copy replaces the cached one and is
    // written back to "jury.rules".
    LaunchedEffect(reloads) {
        runCatching { ctx.api.rules() }
            .onSuccess { rules = it; loadError = null; ctx.graph.screenCache.put("jury.rules", it) }
            .onFailure { loadError = it.userMessage() }
    }

    KcPage("规则手册", onBack = { ctx.back() }) {
        Column(Modifier.fillMaxSize()) {
            FilterChips(listOf("rules" to "处罚规则", "guide" to "委员须知"), tab) { tab = it }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (tab) {
                    "rules" -> {
                        val r = rules
                        // Without rules, the tab shows loading text, or the error block once a
                        // request has failed. With cached rules, a later error is not shown.
                        if (r == null) {
                            if (loadError != null) {
                                ErrorBlock(loadError!!, { reloads++ }, Modifier.padding(top = 40.dp))
                            } else {
                                Text("正在加载处罚规则…", color = c.muted, style = t.secondary)
                            }
                        } else {
                            SectionLabel("违规类别", hint = "每个类别有默认等级，评审时可按情节调整")
                            Card { RuleCategories(r, c, t) }
                            SectionLabel("违规等级")
                            Card { RuleLevels(r, t, c) }
                            // The window length comes from the loaded rules, not from config, and
                            // is reused in the bullets below.
                            SectionLabel("累计记分的阶梯处置", hint = "近 ${r.pointWindowDays} 天")
                            Card { PointLadder(r, t, c) }
                            // 封禁上限取自配置的 maxBanHours，未配置时按 7 天显示。
                            val maxBan = ctx.config.rules.maxBanHours?.let {
                                // Whole days are shown in days: 48 becomes "2 天", while 36 stays
                                // "36 小时".
                                if (it % 24 == 0) "${it / 24} 天" else "$it 小时"
                            } ?: "7 天"
                            Bullets(listOf(
                                "记分在 ${r.pointWindowDays} 天的滚动窗口内累计，满 ${r.pointWindowDays} 天的记分自动失效。",
                                "累计分数跨过一个门槛时才触发那一档的处置；没有跨过新门槛，就只执行这一次违规本身的基础处置。",
                                "机器和风纪委员给出的封禁最长 $maxBan，更重的等管理员确认。",
                                "同一条内容只罚一次。机器拿不准的内容不会自动处理，也不记分，只进人工队列。",
                                "被处罚的人可以对每条处罚申诉一次。申诉通过后记分清零，由它触发的禁言、封禁同步解除。",
                            ))
                        }
                    }
                    else -> {
                        // The guide reads its numbers from ctx.config.rules on each composition,
                        // unlike the rules tab, which needs the loaded ModerationRules.
                        val userCfg = ctx.config.rules
                        Text("委员须知", color = c.text, style = t.title)
                        // The second bullet comes from consensusRuleText, given the config rules
                        // and whether the config has a "panel" entry.
                        Bullets(listOf(
                            "案件内容经过匿名处理，请只根据内容本身判断，不要搜索、猜测或联系当事人。",
                            consensusRuleText(userCfg, ctx.config.has("panel")),
                            "分到手的案件 ${userCfg.assignmentTtlHours} 小时内不投，会让给别的委员；案件 ${userCfg.timeoutHours} 小时没有结论会转出。",
                            "最近 24 小时最多评审 ${userCfg.dailyVotes} 件，按滚动 24 小时计算，不在零点清零。",
                            "拿不准就选「拿不准」或「上下文不足」，比随手投一票更负责；但弃权过多会被暂停发案。",
                            "认识当事人、或者和这件事有利害关系，请「主动回避」。",
                            "讨论违规内容免不了转述，观点区可以举报，被多人举报会自动折叠等待处理。",
                            "任期 ${userCfg.termDays} 天，条件仍满足时自动续任；一致率或质控正确率过低会被降级甚至暂停。",
                            "定案 ${userCfg.contentRetentionDays} 天后，案件内容会被清除，只保留结论。",
                        ))
                    }
                }
            }
        }
    }
}

// Accessors for the remembered state held by the jury pages.

private fun handbookQuery(state: MutableState<String>): String = state.value

/**
 * Writes through the MutableState, so any composable that reads that state recomposes.
 */
private fun setHandbookQuery(state: MutableState<String>, text: String) {
    state.value = text
}

private fun handbookRules(state: MutableState<ModerationRules?>): ModerationRules? = state.value

/**
 * Takes a non-null ModerationRules, so it can replace the held rules but never clear them back to
 * null.
 */
private fun setHandbookRules(state: MutableState<ModerationRules?>, rules: ModerationRules) {
    state.value = rules
}

private fun handbookSelection(state: MutableState<String>): String = state.value

private fun setHandbookSelection(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Uses intValue, which reads the int without boxing it.
 */
private fun handbookIndex(state: MutableIntState): Int = state.intValue

private fun setHandbookIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/** Card with one accent dot per line, followed by the line text. */
@Composable
private fun Bullets(lines: List<String>) {
    val c = KcTheme.colors
    Card {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            lines.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    // The top padding moves the dot down toward the first text line, because the
                    // row aligns to the top and long lines wrap.
                    Box(Modifier.padding(end = 8.dp, top = 8.dp).size(5.dp).clip(CircleShape).background(c.accent))
                    Text(line, color = c.text, style = KcTheme.type.secondary)
                }
            }
        }
    }
}

/**
 * Replaces the held string outright; nothing is trimmed or checked here.
 */
private fun setMineQuery(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setMineVotes(state: MutableState<List<VoteItem>>, votes: List<VoteItem>) {
    state.value = votes
}

private fun setMineRefresh(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Takes a non-null MyStats, so stats can be replaced but not cleared.
 */
private fun setMineStats(state: MutableState<MyStats?>, stats: MyStats) {
    state.value = stats
}

private fun setMineSelection(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setMinePageIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setBulletinQuery(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Replaces the list reference. mutableStateOf compares values structurally, so a list changed in
 * place and stored again would not trigger recomposition.
 */
private fun setBulletinCases(state: MutableState<List<PublicCase>>, cases: List<PublicCase>) {
    state.value = cases
}

private fun setBulletinRefresh(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setBulletinSelection(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setBulletinPageIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Only sets a non-null case; reverting to the loading branch would need a null written elsewhere.
 */
private fun setPublicCase(state: MutableState<PublicCase?>, pc: PublicCase) {
    state.value = pc
}

private fun setPublicCaseQuery(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setPublicCaseIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setRankingQuery(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Takes a non-null board, matching how a fetched leaderboard replaces the shown one.
 */
private fun setRankingBoard(state: MutableState<Leaderboard?>, leaderboard: Leaderboard) {
    state.value = leaderboard
}

private fun setRankingSelection(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setRankingIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/** A line under the header on what the list shows and how to refresh it. */
@Composable
private fun PullHints() {
    Text(
        "下拉刷新。定案后会显示结论，以及你的判断和结论是否一致。",
        Modifier.padding(horizontal = 4.dp),
        color = KcTheme.colors.subtle,
        style = KcTheme.type.caption,
    )
}

/** "Load more" while fewer than [total] rows are [loaded]. */
@Composable
private fun LoadMoreFooter(loaded: Int, total: Int, loading: Boolean, onLoadMore: () -> Unit) {
    // Emits nothing once loaded reaches total. With a total of 0 and no rows, the footer also
    // stays empty.
    if (loaded >= total) return
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        // The label changes while loading, but taps still reach onLoadMore, so callers must guard
        // against repeated requests.
        SoftButton(if (loading) "正在加载…" else "加载更多", onLoadMore)
    }
}

/** The bulletin list in its pull-to-refresh box: loading, error, empty text, or the cases with a "load more" footer. */
@Composable
private fun JuryPullContent(
    colors: KcColors,
    ctx: JuryCtx,
    type: KcType,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<PublicCase>>,
    tick: MutableIntState,
    total: MutableIntState,
    loadingMore: MutableState<Boolean>,
    filter: MutableState<String>,
) {
    // Unlike the "mine" list, loading takes precedence over existing rows, so a filter switch or
    // retry blanks the list. The error block shows only when there are no rows.
    when {
        loading.value -> CenterText("正在加载…")
        // Retry raises loading and bumps tick, which reruns the bulletin page's effect.
        error.value != null && rows.value.isEmpty() -> ErrorBlock(error.value!!, { loading.value = true; tick.intValue++ })
        rows.value.isEmpty() -> CenterText("还没有公示的案件")
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(rows.value, key = { it.caseId }) { row ->
                val open = remember(ctx, row) { BulletinClick(ctx, row) }
                Card(Modifier.clickable(onClick = open)) { JuryPublicCaseContent(row, type, colors, ctx) }
            }
            // The load-more item is added only while fewer rows than total are held. LoadMoreItem
            // receives the scope and the holders for rows, total, filter and its loading flag.
            if (rows.value.size < total.intValue) {
                item(key = "more") { with(LoadMoreItem(scope, ctx, loadingMore, rows, filter, total)) { Content() } }
            }
        }
    }
}

/** Each violation category with its default level. */
@Composable
private fun RuleCategories(r: ModerationRules, c: KcColors, t: KcType) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One row per category, in list order; levelText formats the default level.
        r.categories.forEach { cat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(cat.label, Modifier.weight(1f), color = c.text, style = t.secondary)
                Text(levelText(cat.level), color = c.muted, style = t.caption)
            }
        }
    }
}

/** Each level with its points and base penalty. */
@Composable
private fun RuleLevels(r: ModerationRules, t: KcType, c: KcColors) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        r.levels.forEach { lv ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(levelText(lv.level), Modifier.weight(1f), color = c.text, style = t.secondary)
                // Shows the points and the penalty for each level; penaltyText formats the
                // penalty.
                Text("记 ${lv.points} 分 · ${penaltyText(lv.penalty)}", color = c.muted, style = t.caption)
            }
        }
    }
}

/** The penalty each points threshold brings. */
@Composable
private fun PointLadder(r: ModerationRules, t: KcType, c: KcColors) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Thresholds appear in the order of r.ladder, with no sorting applied here.
        r.ladder.forEach { step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("累计 ${step.threshold} 分", Modifier.weight(1f), color = c.text, style = t.secondary)
                Text(penaltyText(step.penalty), color = c.muted, style = t.caption)
            }
        }
    }
}
