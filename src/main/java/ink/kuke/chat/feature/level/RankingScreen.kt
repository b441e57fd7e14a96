/*
 * Builds the leaderboard page. RankingScreen first probes four sources in parallel and shows a
 * loading indicator until all of them answer, then hands the resulting Availability to
 * RankingScreenBody. Each board loads its data through BoardLoad, which keeps data and error state
 * per key and refetches when the key changes or on retry. The level board also pages: its first
 * page comes through BoardLoad, later pages collect in extra, and addBoardItems emits the rows
 * plus a load-more item. Boards that have a "me" entry pin MyPositionBar at the bottom and pad the
 * list so it stays clear.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.jury.JuryApi
import ink.kuke.chat.feature.jury.tierLabel
import ink.kuke.chat.feature.settings.Segmented
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.components.KcLoading
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** 排行榜页：先探测服务端开放了哪些榜，再交给 [RankingScreenBody] 切换展示。 */
@Composable
fun RankingScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    // Held with rememberSaveable, so the value survives configuration changes; it is passed as is
    // to RankingScreenBody.
    val wanted = rememberSaveable { mutableIntStateOf(0) }
    var available by remember { mutableStateOf<Availability?>(null) }
    // Keyed on graph only, so the probes run once per graph and this screen offers no retry for
    // them.
    LaunchedEffect(graph) {
        // The four probes run side by side; each one reports false on any failure.
        available = coroutineScope {
            val level = async { levelRulesReachable(graph) }
            val gifts = async { probeGifts(graph) }
            val intimacy = async { probeIntimacy(graph) }
            val jury = async { hasLeaderboardCapability(graph) }
            // The gifts probe returns a pair. Awaiting it first does not make the probes run in
            // sequence, since all four are already running.
            val (charm, charmLabel) = gifts.await()
            Availability(level.await(), charm, charmLabel, intimacy.await(), jury.await())
        }
    }
    KcPage("排行榜", onBack = { nav.back() }) {
        val a = available
        // RankingScreenBody is built with the saved state and then invoked with the availability,
        // so no board renders before every probe has returned.
        if (a == null) KcLoading(Modifier.fillMaxSize()) else RankingScreenBody(wanted, graph)(a)
    }
}

/** Loads one board with [fetch] whenever [key] or a retry changes; shows loading and error states. */
@Composable
private fun <T : Any> BoardLoad(key: Any, fetch: suspend () -> T, content: @Composable (T) -> Unit) {
    // data and error are keyed, so switching the key drops the old board and shows loading instead
    // of the previous period's rows. tick is not keyed, so it keeps counting across keys.
    var data by remember(key) { mutableStateOf<T?>(null) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // A key change or a retry cancels any fetch still in flight and starts a new one. fetch is not
    // a key, so a new lambda takes effect only when key or tick changes along with it.
    LaunchedEffect(key, tick) {
        error = null
        runCatching { fetch() }
            .onSuccess { data = it }
            .onFailure { error = userMessage(it) }
    }
    val d = data
    val e = error
    when {
        d != null -> content(d)
        e != null -> ErrorState(e, { tick++ }, Modifier.fillMaxSize())
        else -> KcLoading(Modifier.fillMaxSize())
    }
}

/** 活跃榜：总榜 / 本月，分页加载，底部常驻"你的位置"。 */
@Composable
internal fun LevelBoardTab(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    // Only "all" and "month" are used. The segmented control maps index 1 to "month" and any other
    // index to "all".
    var period by rememberSaveable { mutableStateOf("all") }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            Segmented(listOf("总榜", "本月"), if (period == "month") 1 else 0, { period = if (it == 1) "month" else "all" })
        }
        BoardLoad(period, {
            kcJson.decodeFromJsonElement(
                LevelBoard.serializer(),
                graph.api.get("/levels/leaderboard?period=$period&limit=50&offset=0"),
            )
        }) { board ->
            // Pages loaded after the first one; they belong to this period's board.
            val extra = remember(board) { mutableStateOf(emptyList<BoardItem>()) }
            // These three holders are keyed on board. A new first page, whether from a period
            // change or a retry, therefore starts with no extra pages, no load in progress and no
            // error.
            val loadingMore = remember(board) { mutableStateOf(false) }
            val moreError = remember(board) { mutableStateOf<String?>(null) }
            // The same holder objects are handed to BoardListContent, so later pages written into
            // extra land in this board's own state.
            BoardListContent(extra, type, colors, period, nav, loadingMore, moreError, scope, graph).Content(board)
        }
    }
}

/** 心意值榜：按收到礼物折算的心意值排名。 */
@Composable
internal fun CharmBoard(graph: AppGraph, label: String) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    BoardLoad("charm", {
        kcJson.decodeFromJsonElement(CharmBoardData.serializer(), graph.api.get("/gifts/leaderboard?limit=50"))
    }) { data ->
        Box(Modifier.fillMaxSize()) {
            // The bottom padding grows to 88.dp when the viewer has a position, so the pinned bar
            // does not cover the last row.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = if (data.me != null) 88.dp else 24.dp),
            ) {
                if (data.items.isEmpty()) item { CharmEmptyContent(type, colors)(this) }
                // Each key joins rank and user id, using 0 when the user is missing.
                items(data.items, key = { "${it.rank}-${it.user?.id ?: 0L}" }) { CharmItemRow(it, nav, type, colors, label) }
            }
            // The detail groups digits with the default locale's separator and appends the label,
            // e.g. a charm of 12345 reads "12,345" followed by the label.
            data.me?.let { me -> MyPositionBar(me.rank, "%,d $label".format(me.charm), Modifier.align(Alignment.BottomCenter)) }
        }
    }
}

/** 亲密榜：只列自己的好友，按亲密度排名。 */
@Composable
internal fun IntimacyBoard(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    BoardLoad("intimacy", {
        kcJson.decodeFromJsonElement(IntimacyList.serializer(), graph.api.get("/intimacy/friends"))
    }) { data ->
        val rows = IntimacyItemContent(data.items, nav, type, colors)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp)) {
            // This item is always added ahead of the rows, whatever the list size. The separate
            // empty text appears only when there are no entries.
            item { IntimacyEmptyContent(type, colors)(this) }
            if (data.items.isEmpty()) item { IntimacyBoardEmptyText(type, colors)(this) }
            // Rows are addressed by index. Putting the index in the key keeps keys distinct when
            // several entries lack a friend and all fall back to id 0.
            items(data.items.size, key = { "${data.items[it].friend?.id ?: 0L}-$it" }) { rows(this, it) }
        }
    }
}

/** 风纪榜：本周 / 本月 / 累计。 */
@Composable
internal fun JuryBoard(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    // Each pair is the request value and its tab label. The selected tab is the index of the
    // current period, so the default "week" is tab 0.
    val periods = listOf("week" to "本周", "month" to "本月", "all" to "累计")
    var period by rememberSaveable { mutableStateOf("week") }
    // One JuryApi is kept per graph and reused across period switches.
    val api = remember(graph) { JuryApi(graph.api) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            Segmented(periods.map { it.second }, periods.indexOfFirst { it.first == period }, { period = periods[it].first })
        }
        BoardLoad(period, { api.leaderboard(period) }) { board ->
            Box(Modifier.fillMaxSize()) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = if (board.me != null) 88.dp else 24.dp),
                ) {
                    if (board.items.isEmpty()) item { JuryBoardEmptyText(type, colors)(this) }
                    juryBoardItems(board.items, colors, nav, type)
                }
                board.me?.let { me -> MyPositionBar(me.rank, "%,d 风纪值".format(me.points), Modifier.align(Alignment.BottomCenter)) }
            }
        }
    }
}

/** The pinned "你的位置" bar at the bottom of a board. */
@Composable
private fun MyPositionBar(rank: Int?, detail: String, modifier: Modifier = Modifier) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // The outer 16.dp padding and the navigation bar inset are applied before the clip and
    // background, so they act as margins. Only the inner padding lies inside the colored bar.
    Row(
        modifier
            .fillMaxWidth()
            .padding(16.dp)
            .navigationBarsPadding()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.accentSoft)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("你的位置", style = type.caption, color = colors.accent, modifier = Modifier.padding(end = 10.dp))
        Text(formatRank(rank), style = type.rowTitle, color = colors.text, fontWeight = FontWeight.W700, modifier = Modifier.weight(1f))
        Text(detail, style = type.caption, color = colors.muted)
    }
}

/** 名次：前三名用星色、灰色、暖色区分，没有名次时显示"—"。 */
@Composable
internal fun RankBadge(rank: Int) {
    // A rank of 0 or below renders as "—". The fixed 36.dp width puts the following avatar at the
    // same position on every row.
    val colors = KcTheme.colors
    Text(
        if (rank > 0) rank.toString() else "—",
        modifier = Modifier.width(36.dp),
        color = when (rank) {
            1 -> colors.star
            2 -> colors.muted
            3 -> colors.warn
            else -> colors.subtle
        },
        fontWeight = FontWeight.W700,
        style = KcTheme.type.title,
    )
}

/** 活跃榜的一行：名次、头像、名字与等级图标，右侧是本月新增或累计活跃天数。 */
@Composable
internal fun BoardRow(item: BoardItem, isMonth: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val user = item.user
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = user != null, onClick = onClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RankBadge(item.rank)
        // Without a user, the avatar gets "?" and id 0, and the row's click is disabled.
        Avatar(user?.avatarUrl, user?.displayName ?: "?", user?.id ?: 0L, size = 40.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(user?.displayName ?: "已注销用户", color = colors.text, maxLines = 1, style = type.rowTitle)
            LevelIcons(item.level, Modifier.padding(top = 2.dp), 12.dp, true)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The month board shows the days gained with a plus sign; the all-time board shows
            // total active days.
            Text(
                if (isMonth) "+${formatDays(item.gained)}" else formatDays(item.activeDays),
                color = colors.text,
                fontWeight = FontWeight.W700,
                style = type.rowTitle,
            )
            Text(if (isMonth) "本月天数" else "活跃天数", color = colors.muted, style = type.caption)
        }
    }
}

/** The rows of the level board: empty note, one row per entry, and the load-more row while rows remain. */
internal fun addBoardItems(
    all: List<BoardItem>,
    board: LevelBoard,
    type: KcType,
    colors: KcColors,
    period: String,
    nav: AppNav,
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    moreError: MutableState<String?>,
    graph: AppGraph,
    extra: MutableState<List<BoardItem>>,
    listScope: LazyListScope,
) = with(listScope) {
    // The empty note appears only when no rows are held at all, counting extra pages as well as
    // the first page.
    if (all.isEmpty()) item { with(BoardListEmptyItem(type, colors)) { Content() } }
    // Each key joins rank and user id, so a row keeps its identity across recomposition. A missing
    // user falls back to 0.
    items(all, key = { "${it.rank}-${it.user?.id ?: 0L}" }) { item ->
        BoardRow(item, period == "month", remember(item, nav) { BoardItemOpenUser(item, nav) })
    }
    // The load-more row stays while fewer rows are held than the board total. With a total of 120
    // it shows at 100 rows and is gone at 120; any total not above the row count hides it.
    if (all.size < board.total) item { BoardLoadMoreItem(scope, loadingMore, moreError, graph, period, all, extra) }
}

/** 风纪委员的段位名；没有段位时为 null。 */
internal fun juryTierName(tier: String?): String? = tierLabel(tier).ifBlank { null }
