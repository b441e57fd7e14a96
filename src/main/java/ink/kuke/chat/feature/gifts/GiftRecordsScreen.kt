/*
 * Shows the signed-in user's gift records with paging, for received or sent gifts depending on the
 * selected tab. Records, the server total, the sum and the error all live in remembered state. One
 * effect reloads the first page whenever the direction or the retry counter changes. A second
 * effect watches the last visible list index and appends the next page near the end, using the
 * loaded count as the offset. SumCard, GiftRecordRow and GiftRecordContent render the summary and
 * each record for whichever side is the other party.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.listTime
import ink.kuke.chat.feature.settings.Segmented
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType
import java.util.concurrent.CancellationException

/** Records per page of GET /gifts/mine. */
private const val PAGE_SIZE = 20

/**
 * 礼物记录页：「收到的」（direction=received）与「送出的」（direction=sent）两个 Tab，
 * 顶部汇总卡，下面按页加载记录；点一条记录打开对方的主页。
 */
@Composable
fun GiftRecordsScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Rebuilt only if the graph instance changes.
    val api = remember(graph) { GiftsApi(graph.api) }
    val catalog by Gifts.catalog.collectAsStateWithLifecycle()
    // Until the catalog loads, the summary uses the default label.
    val charmLabel = catalog?.charmLabel ?: DefaultCharmLabel

    val tab = remember { mutableIntStateOf(0) } // 0 = 收到的, 1 = 送出的
    // Switching tabs changes the direction, which restarts both loading effects.
    val direction = if (tab.intValue == 0) "received" else "sent"
    val items = remember { mutableStateOf<List<GiftRecord>>(emptyList()) }
    // The server's record count for the direction. The pager stops once the list reaches it.
    val total = remember { mutableIntStateOf(0) }
    val sum = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // Bumping retry restarts the first-page effect, and bumping retryMore restarts the pager.
    var retry by remember { mutableIntStateOf(0) }
    var retryMore by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) { Gifts.ensureCatalog(graph) }

    // 进入、切 Tab、重试：清空后重拉首页。切 Tab 会取消上一轮，旧方向的结果不会写进来。
    LaunchedEffect(direction, retry) {
        // The old tab's records are cleared first, so they never show under the new tab while
        // loading.
        loading = true
        items.value = emptyList()
        total.intValue = 0
        sum.intValue = 0
        // Scrolls back to the top, so the pager does not read a deep position left over from the
        // other tab.
        listState.scrollToItem(0)
        // Runs the first-page load with this effect's coroutine scope.
        LoadFirstAction(error, api, direction, items, total, sum)(this)
        // Reached after success or a recorded error. If the effect is cancelled, the restarted run
        // sets loading again.
        loading = false
    }

    // 滚近末尾时补下一页，offset 取已加载条数。
    LaunchedEffect(listState, direction, retryMore) {
        // Emits only when the last visible index changes. An empty layout reports 0.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { lastVisible ->
                val list = items.value
                // Paging stops while any load is running, after an error, on an empty list, or
                // once every record is loaded.
                if (loading || loadingMore || error.value != null || list.isEmpty() || list.size >= total.intValue) {
                    return@collect
                }
                // Four items (tabs, gap, summary, gap) come before the records.
                if (lastVisible < list.size + 4 - 3) return@collect
                loadingMore = true
                try {
                    // The offset is the number of records already loaded.
                    val page = api.mine(direction, PAGE_SIZE, list.size)
                    // The page is appended to the list captured before the request.
                    items.value = list + page.items
                    total.intValue = page.total
                    sum.intValue = page.sum
                } catch (e: CancellationException) {
                    // Reset before rethrowing, so a cancelled load does not leave the footer
                    // spinner on.
                    loadingMore = false
                    throw e
                } catch (e: Throwable) {
                    // The error stops further paging through the guard above until the footer
                    // retry clears it.
                    error.value = e.userMessage()
                }
                loadingMore = false
            }
    }

    KcPage(title = "礼物记录", onBack = { nav.back() }) {
        val list = items.value
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // Fixed keys keep the header items stable while the records change.
            item("tabs") {
                Segmented(
                    options = listOf("收到的", "送出的"),
                    selected = tab.intValue,
                    onSelect = { tab.intValue = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Both gaps reuse one shared lambda.
            item("gap-tabs", content = gapItem)
            item("sum") { SumCardItem(tab, sum, total, charmLabel) }
            item("gap-sum", content = gapItem)
            // The order matters: an empty list while loading shows the spinner, then an empty list
            // with an error shows a retry, and only then the empty state.
            when {
                list.isEmpty() && loading -> item("state") {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = GiftColors.rose, strokeWidth = 2.dp)
                    }
                }
                list.isEmpty() && error.value != null -> item("state") {
                    Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error.value ?: "加载失败", color = colors.subtle, style = type.secondary, textAlign = TextAlign.Center)
                        // Restarts the first-page effect, which clears the error and reloads.
                        TextButton(onClick = { retry++ }) { Text("重试", color = GiftColors.rose) }
                    }
                }
                list.isEmpty() -> item("state") { EmptyStateItem(tab) }
                else -> {
                    // Records are keyed by their id, so the rows keep their identity when a page
                    // is appended.
                    items(list.size, key = { list[it].id }) { index ->
                        GiftRecordItem(this, index, list, colors, tab, nav, type)
                    }
                    item("foot") {
                        when {
                            // The footer shows the spinner first, then the retry on error, then
                            // the end marker. If none of these applies, it is empty.
                            loadingMore -> LoadingMoreItem(type, colors)
                            // Clearing the error and bumping retryMore restarts the page loader
                            // at the current size.
                            error.value != null -> Text(
                                "加载失败，点一下重试",
                                modifier = Modifier.fillMaxWidth()
                                    .clickable { error.value = null; retryMore++ }
                                    .padding(12.dp),
                                color = GiftColors.rose,
                                textAlign = TextAlign.Center,
                                style = type.caption,
                            )
                            // Shown once every record the server reported is loaded.
                            list.size >= total.intValue -> NoMoreItem(type, colors)
                        }
                    }
                }
            }
        }
    }
}

/** Loads the first page of [direction] into [items], [total] and [sum]; a failure goes to [error]. */
internal suspend fun loadFirst(
    error: MutableState<String?>,
    api: GiftsApi,
    direction: String,
    items: MutableState<List<GiftRecord>>,
    total: MutableIntState,
    sum: MutableIntState,
) {
    // Cleared first, so an error from an earlier attempt does not stay on screen during a
    // successful reload.
    error.value = null
    try {
        // Always offset 0. Later pages come from the pager.
        val page = api.mine(direction, PAGE_SIZE, 0)
        items.value = page.items
        total.intValue = page.total
        sum.intValue = page.sum
    } catch (e: CancellationException) {
        // Rethrown so a tab switch cancels quietly instead of storing an error.
        throw e
    } catch (e: Throwable) {
        error.value = e.userMessage()
    }
}

/** 汇总卡：收到的记心意值，送出的记花掉的币；下面一行是记录条数。 */
@Composable
internal fun SumCard(received: Boolean, sum: Int, total: Int, charmLabel: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(GiftColors.roseHi, GiftColors.roseLo)))
            .padding(horizontal = 20.dp, vertical = 18.dp),
    ) {
        Text(
            if (received) "共收到" else "共送出",
            color = Color.White.copy(alpha = 0.85f),
            style = KcTheme.type.secondary,
        )
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Bottom) {
            // The amount is formatted by coins. The unit next to it is the charm label for
            // received gifts and "币" for sent ones.
            Text(coins(sum), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.W700)
            Text(
                if (received) charmLabel else "币",
                Modifier.padding(start = 6.dp, bottom = 6.dp),
                color = Color.White.copy(alpha = 0.85f),
                style = KcTheme.type.secondary,
            )
        }
        // The count is the server total, not the number of records loaded so far.
        Text(
            "$total 份礼物",
            Modifier.padding(top = 2.dp),
            color = Color.White.copy(alpha = 0.75f),
            style = KcTheme.type.caption,
        )
    }
}

/**
 * 一条记录的外框：对方头像在前，[content] 占其余宽度。[onClick] 为 null 时不可点。
 * 收到的记录对方是送礼人，送出的是收礼人。
 */
@Composable
internal fun GiftRecordRow(
    record: GiftRecord,
    received: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)?,
    content: @Composable RowScope.() -> Unit,
) {
    // For a received record the other party is the sender, and for a sent one the recipient.
    val other = if (received) record.fromUser else record.toUser
    // With a null onClick the click is disabled rather than removed.
    Row(
        modifier
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A missing user falls back to the name "Ta" and id 0 for the avatar.
        Avatar(other?.avatarUrl, other?.name ?: "Ta", other?.id ?: 0L, size = 40.dp)
        Spacer(Modifier.size(12.dp))
        content()
    }
}

/** 记录正文：谁送了什么、留言与时间，右侧是礼物本体和数额。 */
@Composable
internal fun RowScope.GiftRecordContent(received: Boolean, record: GiftRecord, type: KcType, colors: KcColors) {
    // Uses the same other party as the row frame, with the same "Ta" fallback.
    val name = (if (received) record.fromUser else record.toUser)?.name ?: "Ta"
    val thing = giftThingLabel(record.kind, record.gift, record.item, record.count)
    Column(Modifier.weight(1f)) {
        Text(
            if (received) "$name 送你 $thing" else "送给 $name $thing",
            color = colors.text,
            style = type.rowTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The quoted message line appears only when the record has a message.
        record.message?.let {
            Text(
                "「$it」",
                color = colors.muted,
                style = type.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Birthday gifts get a prefix before the time.
        Text(
            (if (record.onBirthday) "生日礼物 · " else "") + listTime(record.createdAt),
            color = colors.subtle,
            style = type.caption,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    // The wearer is always built from the recipient, whichever tab is shown.
    GiftThing(
        record.gift, record.item, 36.dp,
        Modifier.padding(horizontal = 8.dp),
        wearer = record.toUser?.let { Wearer(it.id, it.name, it.avatarUrl) },
    )
    // The amount comes last, after the gift image on the right.
    GiftAmountText(record, received, type, colors)
}
