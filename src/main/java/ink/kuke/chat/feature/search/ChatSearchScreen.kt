/*
 * Runs the chat-history search screen, either inside one conversation or across all of them.
 * ChatSearchScreen owns every piece of search state as remembered MutableState values and passes
 * the same objects to loadMore and chatSearchResultList, so all three read and write shared state.
 * The filter is rebuilt on each recomposition, and a keyed effect waits briefly, then fetches
 * either a per-conversation summary (global search with text) or the first page of hits. rowsOf
 * groups those hits into day sections for the LazyColumn. Scrolling drives loadMore, which appends
 * the next page using the nextBefore cursor and discards pages that arrive after the filter or
 * cursor has changed.
 */
package ink.kuke.chat.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.listTime
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.chat.Chip
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.feature.chat.MemberLite
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.chat.parseMemberPage
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatSearchRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each hit is turned into a local-date string with this format, which is both the grouping key and
 * the header text.
 */
private val dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/** 按类型过滤的可选项：（参数值，标签）。 */
private val categories = listOf(null to "全部", "text" to "文字", "image" to "图片", "file" to "文件", "link" to "链接", "voice" to "语音")

/** 搜索结果按天分组：每天前面插一个日期标题。 */
internal fun rowsOf(hits: List<SearchHit>): List<ChatSearchRow> = buildList {
    // Starting at null means the first hit always gets a header, including one whose day is the
    // empty string.
    var lastDay: String? = null
    for (hit in hits) {
        // Uses the device's time zone, so the day boundaries follow the phone's clock. A missing
        // or unparsable timestamp gives "" and falls into the "更早" group.
        val day = parseInstant(hit.message.createdAt)?.atZone(ZoneId.systemDefault())?.format(dayFormat) ?: ""
        // Only the previous hit's day is compared. A day's hits therefore share one header only
        // when they arrive next to each other. For example, hits dated 3-01, 3-01, 2-28 produce
        // header, hit, hit, header, hit.
        if (day != lastDay) {
            add(ChatSearchRow.Header(day.ifEmpty { "更早" }))
            lastDay = day
        }
        add(ChatSearchRow.Hit(hit))
    }
}

/** 结果列表：总数、分组的命中行、底部加载提示。 */
internal fun chatSearchResultList(
    rows: List<ChatSearchRow>,
    type: KcType,
    colors: KcColors,
    capped: MutableState<Boolean>,
    total: MutableState<Int>,
    keyboard: SoftwareKeyboardController?,
    nav: AppNav,
    conversationId: Long,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    scope: LazyListScope,
) {
    scope.item(key = "total", content = ChatSearchScreenTotalLabel(type, colors, capped, total))
    // Header keys come from their label, and hit keys combine conversation id and message id. This
    // keeps the header and hit key spaces apart from each other and from the fixed "total" and
    // "footer" keys.
    val key: (ChatSearchRow) -> Any = { row ->
        when (row) {
            is ChatSearchRow.Header -> "h:${row.label}"
            is ChatSearchRow.Hit -> "m:${row.hit.message.conversationId}:${row.hit.message.id}"
        }
    }
    scope.items(
        rows.size,
        key = ChatSearchScreenItemsKey(key, rows),
        contentType = ChatSearchScreenItemsContentType(ChatSearchScreenItemsDefaultContentType, rows),
        itemContent = ChatSearchScreenItemsContent(rows, type, colors, keyboard, nav, conversationId),
    )
    scope.item(key = "footer", content = ChatSearchScreenFooter(type, colors, loadingMore, hasMore))
}

/** 接着上一页往后拉一页命中；正在加载、没有下一页或条件为空时不动。 */
internal fun loadMore(
    global: Boolean,
    filter: SearchFilter?,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    nextBefore: MutableState<Long>,
    api: ChatSearchApi,
    conversationId: Long,
    input: MutableState<String>,
    category: MutableState<String?>,
    senderId: MutableState<Long?>,
    dateFrom: MutableState<String?>,
    dateTo: MutableState<String?>,
    hits: MutableState<List<SearchHit>>,
    error: MutableState<String?>,
) {
    // Returns without doing anything while the first search is running, while another page is
    // already loading, or when the last page reported no more results.
    if (loading.value || loadingMore.value || !hasMore.value) return
    // With no filter given, the filter is rebuilt from the current states in the same way
    // ChatSearchScreen builds its own.
    val f = filter ?: SearchFilter(input.value.trim(), category.value ?: "all", senderId.value, dateFrom.value, dateTo.value)
    if (f.isEmpty()) return
    // This flag is set before the coroutine starts, so a second trigger in the same frame stops at
    // the guard above.
    loadingMore.value = true
    // The cursor is captured at call time so that the response can be checked against it later.
    val cursor = nextBefore.value
    scope.launch {
        // Global search sends conversation id 0. A cursor of 0 means there is no cursor yet, so it
        // is sent as null.
        runCatching { api.search(f, if (global) 0 else conversationId, cursor.takeIf { it > 0 }) }
            .onSuccess { page ->
                val current = SearchFilter(input.value.trim(), category.value ?: "all", senderId.value, dateFrom.value, dateTo.value)
                // The page is dropped if the user changed any filter, or if a fresh search moved
                // nextBefore, while this request was in flight. Appending it would mix in results
                // from an old query.
                if (current != f || nextBefore.value != cursor) return@onSuccess
                // Removes duplicates by message id. For example, with existing ids {5, 6} and a
                // page {6, 7}, only 7 is appended.
                val known = hits.value.mapTo(HashSet()) { it.message.id }
                hits.value = hits.value + page.hits.filter { it.message.id !in known }
                hasMore.value = page.hasMore
                // A null next-id is stored as 0, the same "no cursor" value that the takeIf above
                // checks for.
                nextBefore.value = page.nextBeforeId ?: 0L
            }
            .onFailure { error.value = it.userMessage() }
        // This runs after success, failure, or a dropped stale page, so the guard never stays
        // locked.
        loadingMore.value = false
    }
}

/** 一条命中：发送者头像、名字（全局搜索时带会话名）、时间，摘要里命中的字加粗上色。 */
@Composable
internal fun HitRow(hit: SearchHit, onClick: () -> Unit) {
    val c = KcTheme.colors
    val m = hit.message
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // When the sender id is absent, 0 is passed instead.
        Avatar(m.sender?.avatarUrl, m.senderName.orEmpty(), m.senderId ?: 0L, 40.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row {
                // The conversation title is appended after " · " only when the hit carries a
                // conversation.
                Text(
                    m.senderName.orEmpty() + (hit.conversation?.let { " · ${it.displayTitle}" } ?: ""),
                    color = c.muted, style = KcTheme.type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(listTime(m.createdAt), color = c.subtle, style = KcTheme.type.caption)
            }
            Text(highlighted(hit.snippet, hit.snippetHighlights, c.accent), color = c.text, style = KcTheme.type.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

private fun highlighted(text: String, ranges: List<IntRange>, color: androidx.compose.ui.graphics.Color): AnnotatedString = buildAnnotatedString {
    append(text)
    // Ranges past the end of the snippet are cut to it; empty ones are skipped.
    ranges.forEach { r ->
        val start = r.first.coerceIn(0, text.length)
        // An IntRange is inclusive, so one is added to get the exclusive end that addStyle
        // expects. Clamping from start keeps end ≥ start.
        val end = (r.last + 1).coerceIn(start, text.length)
        if (end > start) addStyle(SpanStyle(color = color, fontWeight = FontWeight.SemiBold), start, end)
    }
}

/** 全局搜索里的一个会话：头像、名称、命中条数和最近一条的时间。 */
@Composable
fun ConversationHitRow(entry: ConversationHits, query: String, onClick: () -> Unit) {
    val c = KcTheme.colors
    val conv = entry.conversation
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The conversation's own avatar is preferred, then the direct user's avatar. The id passed
        // is the direct user's when there is one, and otherwise the conversation's.
        Avatar(conv.avatarUrl ?: conv.directUser?.avatarUrl, conv.displayTitle, conv.directUser?.id ?: conv.id, 44.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(conv.displayTitle, color = c.text, style = KcTheme.type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${entry.count} 条与「$query」相关的聊天记录", color = c.muted, style = KcTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The time is shown only when the entry has a latestAt value.
        entry.latestAt?.let { Text(listTime(it), color = c.subtle, style = KcTheme.type.caption) }
    }
}

/**
 * 聊天记录搜索页。[conversationId] 大于 0 时搜这个会话，可按类型、发送人和时间过滤，结果按天分组，
 * 点一条跳进聊天并定位；否则是全局搜索，先按会话列出命中数，点进去再搜那个会话。
 */
@Composable
fun ChatSearchScreen(graph: AppGraph, conversationId: Long, query: String) {
    val c = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Recreated only when graph changes.
    val api = remember(graph) { ChatSearchApi(graph) }
    // Any id of 0 or below switches the screen to global mode.
    val global = conversationId <= 0
    // Seeded from query once. A later change to the query parameter does not reset what the user
    // has typed.
    val input = remember { mutableStateOf(query) }
    val category = remember { mutableStateOf<String?>(null) }
    val senderId = remember { mutableStateOf<Long?>(null) }
    // Only used for the chip label. It is not part of the filter and is cleared together with
    // senderId.
    var senderName by remember { mutableStateOf<String?>(null) }
    val dateFrom = remember { mutableStateOf<String?>(null) }
    val dateTo = remember { mutableStateOf<String?>(null) }
    val hits = remember { mutableStateOf<List<SearchHit>>(emptyList()) }
    val total = remember { mutableStateOf(0) }
    val capped = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    // 0 means the next request starts from the newest results.
    val nextBefore = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var summary by remember { mutableStateOf<SearchSummary?>(null) }
    var members by remember { mutableStateOf<List<MemberLite>?>(null) }
    var pickingSender by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition. The effect below is keyed on it, so any change to the input
    // or the filters restarts the search.
    val filter = SearchFilter(input.value.trim(), category.value ?: "all", senderId.value, dateFrom.value, dateTo.value)

    // A restart cancels the running coroutine, including a request in flight. That is why the
    // failure handlers below ignore CancellationException.
    LaunchedEffect(filter) {
        // Typing restarts the effect, so only a pause of 350 ms sends a request.
        delay(350)
        error.value = null
        // Clears hits and summary but leaves total, capped, hasMore and nextBefore as they were.
        if (filter.isEmpty()) {
            hits.value = emptyList()
            summary = null
            return@LaunchedEffect
        }
        loading.value = true
        // Global search with text fetches only the per-conversation summary, and hits are not
        // touched. Any other case, including global search with a blank query, requests the first
        // page of hits.
        if (global && filter.query.isNotBlank()) {
            runCatching { api.summary(filter.query) }.onSuccess { summary = it }.onFailure { if (it !is CancellationException) error.value = it.userMessage() }
        } else {
            // Called without a cursor, so this always replaces the list with the first page.
            runCatching { api.search(filter, conversationId) }
                .onSuccess { page ->
                    hits.value = page.hits
                    total.value = page.total
                    capped.value = page.totalCapped
                    hasMore.value = page.hasMore
                    nextBefore.value = page.nextBeforeId ?: 0L
                }
                .onFailure { if (it !is CancellationException) error.value = it.userMessage() }
        }
        loading.value = false
    }

    KcPage(if (global) "搜索聊天记录" else "查找聊天记录", { nav.back() }) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                KcTextField(input.value, { input.value = it }, "搜索关键词", Modifier.fillMaxWidth())
            }
            // The filter chips appear only when searching inside one conversation.
            if (!global) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    categories.forEach { (value, label) -> Chip(label, category.value == value) { category.value = value } }
                    // Tapping the sender chip clears it when a sender is set, and otherwise opens
                    // the picker sheet.
                    Chip(senderName?.let { "发送人：$it" } ?: "按发送人", senderId.value != null) {
                        if (senderId.value != null) {
                            senderId.value = null
                            senderName = null
                        } else {
                            pickingSender = true
                        }
                    }
                    Chip("近 7 天", dateFrom.value != null) {
                        // Toggles a lower bound of now minus 7 days as an ISO-8601 instant. dateTo
                        // is never set by this screen.
                        dateFrom.value = if (dateFrom.value != null) null else Instant.now().minus(7, ChronoUnit.DAYS).toString()
                    }
                }
            }
            Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(1.dp).background(c.border))
            val rows = rowsOf(hits.value)
            val sections = summary
            when {
                // The order of these checks matters. Errors and the loading text replace the
                // content only when there are no hits and no summary yet, so a failing or running
                // later request keeps the existing list on screen.
                error.value != null && hits.value.isEmpty() && sections == null -> StateText(error.value!!, danger = true)
                loading.value && hits.value.isEmpty() && sections == null -> StateText("正在搜索…")
                filter.isEmpty() -> StateText("输入关键词，或者选一个类型来找")
                // Tapping a conversation opens a search scoped to that conversation with the same
                // query.
                global && sections != null -> if (sections.items.isEmpty()) StateText("没有找到相关的聊天记录") else {
                    GlobalSummary(sections.items, filter.query) { id -> nav.go(ChatSearchRoute(id, filter.query)) }
                }
                rows.isEmpty() && !loading.value -> StateText("没有找到相关的聊天记录")
                else -> {
                    val listState = rememberLazyListState()
                    // Keyed on rows.size, so the collector restarts after each page is appended.
                    // The flow emits the index of the last visible item, or 0 when nothing is laid
                    // out.
                    LaunchedEffect(listState, rows.size) {
                        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect(
                            ChatSearchScreenLoadMoreCollector(
                                rows, global, filter, scope, loading, loadingMore, hasMore, nextBefore, api, conversationId,
                                input, category, senderId, dateFrom, dateTo, hits, error,
                            ),
                        )
                    }
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        ChatSearchResultListContent(rows, type, c, capped, total, keyboard, nav, conversationId, loadingMore, hasMore)(this)
                    }
                }
            }
        }
    }

    if (pickingSender) {
        // Remembered inside the if block, so it is forgotten when the sheet closes, and the next
        // opening starts without an error.
        var membersError by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(conversationId) {
            // Members are fetched once and reused on later openings. Only the first 100 are
            // requested.
            if (members == null) {
                runCatching { parseMemberPage(graph.api.get("/conversations/$conversationId/members?limit=100&offset=0")).items }
                    .onSuccess { members = it }.onFailure { membersError = it.userMessage() }
            }
        }
        KcSheet({ pickingSender = false }, "按发送人查找") {
            val list = members
            // Shows the loading text until members arrive, or the error text in danger style if
            // the fetch failed.
            if (list == null) StateText(membersError ?: "加载中…", danger = membersError != null) else SenderPickSheet(list) { id, name ->
                senderId.value = id
                senderName = name
                // Choosing a sender updates senderId, which changes the filter and restarts the
                // search, and then closes the sheet.
                pickingSender = false
            }
        }
    }
}
