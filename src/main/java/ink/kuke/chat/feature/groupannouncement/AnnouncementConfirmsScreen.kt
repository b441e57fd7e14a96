/*
 * Shows which group members have or have not confirmed one announcement, as two tabs whose rows
 * are loaded page by page from GroupAnnouncementApi. The screen keeps the rows and counts in
 * Compose state and hands setters for them to loadConfirms, which does each request and writes the
 * results back. A tab change or a retry reloads from offset 0, and scrolling near the end loads
 * the next page. Counts start from AnnouncementHub's cache, are replaced by each loaded page and
 * follow the hub's change stream, which also closes the page once the announcement leaves the
 * cache.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.coroutines.cancellation.CancellationException

/**
 * Number of rows asked for per request; the next page's offset is the count of rows already held,
 * so with 50 rows the second request starts at 50.
 */
private const val PAGE_SIZE = 50

/**
 * 确认情况页：按"已确认 / 未确认"两个 tab 分页列出一条公告的成员确认情况。
 *
 * 未确认数 = 成员数 − 确认数（不小于 0）；还没有计数时显示 '–'。
 */
@Composable
fun AnnouncementConfirmsScreen(graph: AppGraph, conversationId: Long, announcementId: Long) {
    val nav = LocalAppNav.current
    val ink = plusInk()
    val api = remember(graph) { GroupAnnouncementApi(graph) }
    var tab by remember { mutableStateOf("confirmed") } // 默认"已确认"
    val items = remember { mutableStateListOf<ConfirmationItem>() }
    // Read on every recomposition, but only the first read matters, because the counters below
    // keep their remembered values.
    val cached = AnnouncementHub.cached(announcementId)
    // 进页时公告若已在缓存里，先用缓存的确认/成员数。
    var confirmed by remember { mutableIntStateOf(cached?.confirmedCount ?: 0) } // 确认数
    var members by remember { mutableIntStateOf(cached?.memberCount ?: 0) }       // 群成员数
    // Until a count exists, either from the cache or from a loaded page, both tabs show '–'
    // instead of a number that could be wrong.
    var counted by remember { mutableStateOf(cached != null) }                    // 是否已有计数
    var loading by remember { mutableStateOf(true) }
    var hasMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry bumps this so the loading effect restarts even though the tab is unchanged.
    var attempt by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    // 切 tab / 重试：回到顶部，从头重新加载。
    LaunchedEffect(tab, attempt) {
        // The list goes back to the top at its next layout, because offsets restart at 0; a
        // suspending scroll would wait for a list that is not shown while the first page loads.
        listState.requestScrollToItem(0)
        // State goes in as lambdas, so loadConfirms needs no composable scope, and getTab reads
        // the tab when the response arrives, not only when the request starts.
        loadConfirms(items, { loading = it }, { error = it }, { tab }, api, conversationId, announcementId, { hasMore = it }, { confirmed = it }, { members = it }, { counted = it }, reset = true)
    }
    // 滚到底自动再拉一页
    LaunchedEffect(listState) {
        // This emits only when the last visible index changes. With 50 rows, reaching index 47
        // meets 47 >= 50 - 3 and loads the next page. A failed page leaves error set, which stops
        // further automatic loads until a tab change or retry clears it.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last ->
                if (last >= items.size - 3 && hasMore && !loading && error == null) {
                    loadConfirms(items, { loading = it }, { error = it }, { tab }, api, conversationId, announcementId, { hasMore = it }, { confirmed = it }, { members = it }, { counted = it }, reset = false)
                }
            }
    }
    // 公告变动时同步计数；公告已不在缓存里时退出本页。
    LaunchedEffect(announcementId) {
        AnnouncementHub.changes.collect { (cid, aid) ->
            if (cid != conversationId || aid != announcementId) return@collect
            val cur = AnnouncementHub.cached(announcementId)
            if (cur == null) {
                nav.back()
            } else {
                confirmed = cur.confirmedCount
                members = cur.memberCount
            }
        }
    }

    // Clamped because the two counts can disagree. For example, 12 members and 15 confirmations
    // show 0 unconfirmed instead of -3.
    val unconfirmed = (members - confirmed).coerceAtLeast(0)

    KcPage("确认情况", nav::back) {
        Column(Modifier.fillMaxSize().background(KcTheme.colors.panel)) {
            // tab 切换
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                CountTab(
                    "已确认", if (counted) confirmed.toString() else "–", selected = tab == "confirmed",
                    modifier = Modifier.weight(1f),
                    onClick = { if (tab != "confirmed") { items.clear(); tab = "confirmed" } },
                )
                CountTab(
                    "未确认", if (counted) unconfirmed.toString() else "–", selected = tab == "unconfirmed",
                    modifier = Modifier.weight(1f),
                    onClick = { if (tab != "unconfirmed") { items.clear(); tab = "unconfirmed" } },
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(ink.line))

            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when {
                    // The full-page error and retry appear only when there are no rows. A failure
                    // while loading a later page keeps the rows on screen.
                    error != null && items.isEmpty() -> StateText(error!!, danger = true, onRetry = { attempt += 1 })
                    loading && items.isEmpty() -> StateText("加载中…")
                    items.isEmpty() -> StateText(if (tab == "confirmed") "还没有人确认收到" else "所有成员都已确认")
                    else -> LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 6.dp)) {
                        // Rows with a user are keyed by user id, which loadConfirms keeps unique.
                        // Rows without a user fall back to the item's hash code.
                        items(items, key = { it.user?.id ?: it.hashCode().toLong() }) { item ->
                            val uid = item.user?.id
                            ConfirmRow(item, showConfirmedAt = tab == "confirmed") {
                                uid?.let { nav.go(UserRoute(it)) }
                            }
                        }
                        // A footer spinner appears only while a later page loads, because an empty
                        // list already shows the loading text above.
                        if (loading) item {
                            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(Modifier.size(18.dp), color = ink.faint, strokeWidth = 2.dp)
                            }
                        }
                        item { Spacer(Modifier.height(6.dp)) }
                    }
                }
            }
        }
    }
}

@Suppress("LongParameterList")
internal suspend fun loadConfirms(
    items: SnapshotStateList<ConfirmationItem>,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    getTab: () -> String,
    api: GroupAnnouncementApi,
    conversationId: Long,
    announcementId: Long,
    setHasMore: (Boolean) -> Unit,
    setConfirmed: (Int) -> Unit,
    setMembers: (Int) -> Unit,
    setCounted: (Boolean) -> Unit,
    reset: Boolean,
) {
    setLoading(true)
    setError(null)
    // The tab is captured before the request, so a response for a tab that has since been switched
    // away from can be recognised and dropped.
    val tabAtStart = getTab()
    // Reset starts from 0. Otherwise the offset is the count of rows held so far, which matches
    // how many the server has already returned.
    val offset = if (reset) 0 else items.size
    runCatching {
        api.confirmations(conversationId, announcementId, tabAtStart, offset, PAGE_SIZE)
    }.onSuccess { page ->
        // 只采纳请求发出时的这个 tab
        if (tabAtStart == getTab()) {
            // Clearing waits for the response. Rows are replaced in one step, and a failed reload
            // leaves the existing rows untouched.
            if (reset) items.clear()
            // 去重：offset 翻页时同一行可能落到两页；按 user.id 滤掉已有的行（LazyColumn 同 key 会崩）。
            val fresh = page.items.filter { row ->
                val id = row.user?.id
                // Rows without a user id are always kept, since there is nothing to match them on.
                id == null || items.none { it.user?.id == id }
            }
            items.addAll(fresh)
            setHasMore(page.hasMore)
            setConfirmed(page.confirmedCount)
            setMembers(page.memberCount)
            setCounted(true)
        }
    }.onFailure { if (it is CancellationException) throw it; setError(it.userMessage()) }
    // Runs after both success and a non-cancellation failure, including when the response was
    // dropped for a changed tab.
    setLoading(false)
}

@Composable
private fun CountTab(label: String, count: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val ink = plusInk()
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            count,
            fontSize = 24.sp,
            fontWeight = FontWeight.W600,
            lineHeight = 28.sp,
            color = if (selected) ink.ink else ink.faint,
        )
        Text(
            label,
            modifier = Modifier.padding(top = 2.dp),
            fontSize = 13.sp,
            color = if (selected) ink.ink else ink.sub,
            fontWeight = if (selected) FontWeight.W600 else FontWeight.W400,
        )
        // 选中指示条
        Box(
            Modifier
                .padding(top = 8.dp)
                .width(20.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(if (selected) ink.ink else Color.Transparent),
        )
    }
}

@Composable
internal fun ConfirmRow(item: ConfirmationItem, showConfirmedAt: Boolean, onClick: () -> Unit) {
    val ink = plusInk()
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A row without a user passes id 0 to Avatar.
        Avatar(item.user?.avatarUrl, item.name, item.user?.id ?: 0L, 40.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill = false lets a long name shrink and ellipsize while the role
                // tag after it stays visible.
                Text(
                    item.name, color = ink.ink, fontSize = 15.sp, fontWeight = FontWeight.W500,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                when (item.role) {
                    "owner" -> AnnTag("群主", Modifier.padding(start = 6.dp), true)
                    "admin" -> AnnTag("管理员", Modifier.padding(start = 6.dp))
                }
            }
            // 用户名为空或与显示名相同时不再重复显示。
            item.user?.username?.takeIf { it.isNotBlank() && it != item.name }?.let {
                Text("@$it", color = ink.faint, fontSize = 12.sp, maxLines = 1)
            }
        }
        // The time is shown only on the confirmed tab and only when the item carries one.
        if (showConfirmedAt && item.confirmedAt != null) {
            Text(announcementTime(item.confirmedAt), color = ink.sub, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}
