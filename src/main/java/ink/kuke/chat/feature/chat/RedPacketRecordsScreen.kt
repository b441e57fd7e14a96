/*
 * Shows the current user's red-packet records in two tabs, received and sent, loaded page by page
 * from /red-packets/mine with a direction, a limit of PAGE_SIZE and an offset.
 * RedPacketRecordsScreen keeps the tab, list, counters and flags in remembered Compose state. One
 * effect reloads the first page whenever the tab or retry counter changes, and a second watches
 * the last visible row and appends the next page from the screen's coroutine scope. Both go
 * through a local fetch, which parses the JSON with parseRecordPage and drops the result if the
 * tab changed during the request. Tapping a row opens a RedPacketDialog fed by a RedPacketSource
 * over a shared cache map, and the top-level fetch and loadRedPacketRecords repeat the paging
 * steps over state holders the caller passes in.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.feature.settings.Segmented
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.feature.gifts.coins
import ink.kuke.chat.ui.theme.KcTheme

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// 单页条数，滚动懒加载
private const val PAGE_SIZE = 20

/**
 * 红包记录页：Tab 切换「我收到的」（/red-packets/mine?direction=received，
 * item=领取记录 + 嵌套 red_packet）与「我发出的」（direction=sent，item=红包本身）。
 * 顶部汇总卡显示总额与个数；点记录弹 [RedPacketDialog] 只读复盘。
 */
@Composable
fun RedPacketRecordsScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val colors = KcTheme.colors
    val scope = rememberCoroutineScope()
    // Null while there is no session; only its id is used, when it is passed to the dialog.
    val me = graph.session.session.collectAsStateWithLifecycle().value?.user

    var tab by remember { mutableIntStateOf(0) } // 0=收到的 1=发出的
    // A plain value recomputed on each recomposition, so the local fetch captures the direction of
    // the composition it was created in, while tab itself is re-read from state.
    val sent = tab == 1
    var refresh by remember { mutableIntStateOf(0) } // 重试时递增，重新触发首页加载
    // Server-reported total; paging stops once loaded reaches it, and the footer shows "no more"
    // once list.size reaches it.
    var total by remember { mutableIntStateOf(0) }
    // Null means not known yet: the summary card shows a dash and a blank count line, and each
    // first-page load resets it to null.
    var sum by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var detail by remember { mutableStateOf<RedPacketRecord?>(null) } // 弹窗复盘的记录
    // Differs from list.size when parseRecordPage drops items: if the server returns 20 items and
    // 2 fail to parse, the list grows by 18 but this becomes 20, so the next request still starts
    // at offset 20.
    var loaded by remember { mutableIntStateOf(0) } // 服务端已返回的原始条数，作下一页 offset
    val list = remember { mutableStateListOf<RedPacketRecord>() }
    // 红包详情缓存，交给弹窗的数据源
    val cache = remember { mutableStateMapOf<Long, RedPacketState>() }
    // Remembered without keys, so it keeps the first graph and the same cache map across
    // recompositions and tab switches.
    val source = remember { RedPacketSource(graph, cache) }
    val listState = rememberLazyListState()

    /**
     * 拉一页记录并按 tab **当前值**校验：请求在途期间若用户切了 Tab，本次结果
     * 丢弃，避免旧页追加进新 Tab 的列表。
     */
    suspend fun fetch(offset: Int) {
        // tab is read through the state delegate, so this copy is compared against the live value
        // after the request suspends.
        val t = tab
        val dir = if (sent) "sent" else "received"
        val obj = graph.api.get("/red-packets/mine?direction=$dir&limit=$PAGE_SIZE&offset=$offset").asObj()
        // Parsing happens before the tab check, so a discarded page is parsed and then thrown
        // away.
        val page = parseRecordPage(obj, sent, offset)
        if (t != tab) return
        // Clearing here, right before adding, makes the first page replace whatever the list holds
        // when the response arrives, not what it held when the request started.
        if (offset == 0) list.clear()
        list.addAll(page.items)
        // Uses the raw item count from the response, for example offset 40 plus 20 returned items
        // gives 60.
        loaded = offset + obj?.a("items").orEmpty().size
        total = page.total
        sum = page.sum
    }

    // 载入 / 切 Tab / 重试：重拉首页
    LaunchedEffect(tab, refresh) {
        // Runs on first composition and again whenever tab or refresh changes; a change cancels
        // the previous run, including its in-flight request.
        loading = true
        error = null
        sum = null
        list.clear()
        // Scrolling back to the header before the request means the lazy-load watcher starts from
        // a low index for the new tab.
        listState.scrollToItem(0)
        try {
            fetch(0)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a tab switch is not shown as an error; loading is
            // then left for the restarted effect to set again.
            throw e
        } catch (e: Throwable) {
            error = userMessage(e)
        }
        loading = false
    }

    // 懒加载：滚近末尾时补下一页，offset 取已加载条数
    LaunchedEffect(listState, tab) {
        // Only the index is observed, so a change to loading, error or total alone does not re-run
        // the check below; it runs again when the last visible index next changes.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { lastVisible ->
                if (loading || error != null || loaded >= total || list.isEmpty()) return@collect
                // Indices include the head and list-top items, so with 20 records (indices 2 to
                // 21) this fires once index 17, the 16th record, is the last visible row.
                if (lastVisible >= list.size - 3) {
                    loading = true
                    error = null
                    // This runs on the screen scope, not the effect's, so switching tabs does not
                    // cancel it. The tab checks inside fetch and below discard its result instead.
                    val t = tab
                    scope.launch {
                        try {
                            fetch(loaded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            // After a tab switch, error and loading belong to the new tab's load,
                            // so this run only touches them if the tab is unchanged.
                            if (t == tab) error = userMessage(e)
                        }
                        if (t == tab) loading = false
                    }
                }
            }
    }

    // The dialog is declared after the page in this Box, so it draws on top of the list.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        KcPage(title = "红包记录", onBack = { nav.back() }) {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                item("head") {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        // Tab 切换：收到的 / 发出的
                        Segmented(
                            options = listOf("收到的", "发出的"),
                            selected = tab,
                            onSelect = { tab = it },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(12.dp))
                        SummaryCard(sent, sum, total)
                    }
                }
                when {
                    // The full-size spinner appears only while the list is empty; with rows
                    // present, the footer shows a smaller one instead.
                    list.isEmpty() && loading ->
                        item("state") {
                            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = RpColors.Red)
                            }
                        }
                    // Retry bumps refresh, which restarts the first-page effect rather than
                    // appending.
                    list.isEmpty() && error != null ->
                        item("state") {
                            Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(error ?: "加载失败", color = KcTheme.colors.subtle, style = KcTheme.type.secondary)
                                Spacer(Modifier.height(8.dp))
                                TextButton(onClick = { refresh++ }) { Text("重试", color = RpColors.Red) }
                            }
                        }
                    list.isEmpty() ->
                        item("state") {
                            Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                KcIcon(KcIcons.redPacket, colors.subtle, size = 32.dp)
                                Spacer(Modifier.height(8.dp))
                                Text(if (sent) "还没有发出的红包" else "还没有收到红包", color = colors.subtle, style = KcTheme.type.secondary)
                            }
                        }
                    else -> {
                        // This spacer and the head item shift record indices by two, which the
                        // lazy-load threshold above counts on.
                        item("list-top") { Spacer(Modifier.height(4.dp)) }
                        // Keys come from parseRecordPage and include the server position, so they
                        // stay unique across pages.
                        items(list, key = { it.key }) { rec ->
                            RecordRow(rec, sent) { detail = rec }
                        }
                        item("foot") {
                            when {
                                loading ->
                                    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = RpColors.Red)
                                    }
                                error != null ->
                                    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                                        // A manual retry loads from the loaded count, so rows
                                        // already loaded stay and the next page is appended.
                                        TextButton(onClick = {
                                            loading = true
                                            error = null
                                            scope.launch {
                                                try {
                                                    fetch(loaded)
                                                } catch (e: CancellationException) {
                                                    throw e
                                                } catch (e: Throwable) {
                                                    error = userMessage(e)
                                                }
                                                loading = false
                                            }
                                        }) {
                                            Text("加载失败，点击重试", color = RpColors.Red)
                                        }
                                    }
                                // When no branch matches, for example while more pages remain and
                                // nothing is loading, the footer is empty.
                                list.size >= total ->
                                    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                                        Text("没有更多了", color = colors.subtle, style = KcTheme.type.caption)
                                    }
                            }
                        }
                    }
                }
            }
        }
        // The dialog stays up while detail is non-null; dismissing it sets detail back to null.
        detail?.let { rec ->
            val pkt = rec.packet
            // A missing conversation id is looked up as 0, and an unknown conversation is treated
            // as a group.
            val isGroup = graph.conversations.find(pkt.conversationId ?: 0L)?.isGroup ?: true
            // 只读复盘
            RedPacketDialog(
                source,
                RedPacketMeta(
                    id = pkt.id,
                    kind = pkt.kind,
                    greeting = pkt.greeting,
                    count = pkt.count,
                ),
                isGroup,
                me?.id,
                true,
            ) { detail = null }
        }
    }
}

/**
 * Draws the red summary card for the current tab. With sum null it shows a dash and a single-space
 * caption, so the card keeps its height until the first page arrives.
 */
@Composable
internal fun SummaryCard(sent: Boolean, sum: Int?, total: Int) {
    // 汇总卡：收发标签、金额与红包个数
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(RpColors.Red),
    ) {
        // 背景装饰光圈
        Canvas(Modifier.matchParentSize()) {
            // Both circles are centred partly outside the card and are trimmed by the Box's
            // rounded clip; this one sits 15% of the height above the top edge, near the right
            // side, with a radius of 0.9 times the height.
            drawCircle(Color.White.copy(alpha = 0.07f), radius = size.height * 0.9f, center = Offset(size.width * 0.95f, -size.height * 0.15f))
            drawCircle(Color.White.copy(alpha = 0.05f), radius = size.height * 0.55f, center = Offset(size.width * 0.05f, size.height * 1.1f))
        }
        Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
            Text(
                if (sent) "共发出" else "共收到",
                color = Color.White.copy(alpha = 0.85f),
                style = KcTheme.type.secondary,
            )
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                CoinGlyph(24.dp)
                Text(
                    sum?.let { coins(it) } ?: "—",
                    Modifier.padding(start = 8.dp),
                    color = RpColors.GoldLight,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.W700,
                )
                Text("币", Modifier.padding(start = 4.dp, top = 8.dp), color = RpColors.Gold, style = KcTheme.type.secondary)
            }
            Text(
                if (sum != null) "$total 个红包" else " ",
                Modifier.padding(top = 2.dp),
                color = Color.White.copy(alpha = 0.75f),
                style = KcTheme.type.caption,
            )
        }
    }
}

/**
 * 单条记录：红底图标徽 + 祝福/副标题 + 右侧金额（收到 +、发出 −）与发出态状态芯片。
 * 点开弹窗复盘。
 */
@Composable
internal fun RecordRow(record: RedPacketRecord, sent: Boolean, onClick: () -> Unit) {
    // t and ia are only the theme typography and the interaction source shared by the press scale
    // and the click handler.
    val colors = KcTheme.colors
    val t = KcTheme.type
    val pkt = record.packet
    val ia = rememberInteraction()
    // 副标题：收到=发送者+类型；发出=类型+已领/总份
    val tag = if (pkt.lucky) "拼手气" else "普通"
    val sub = if (sent) {
        "${tag}红包 · 已领 ${pkt.claimedCount.coerceAtMost(pkt.count)}/${pkt.count}"
    } else {
        "${pkt.senderName} 的${tag}红包"
    }
    // When rpTime gives an empty string, the date segment is left out of the subtitle below.
    val date = rpTime(record.createdAt)
    // pressScale：整行点按微缩放
    Row(
        Modifier
            .fillMaxWidth()
            .pressScale(ia, 0.98f)
            .clickable(interactionSource = ia, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 红底金色红包图标徽
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(RpColors.Red), contentAlignment = Alignment.Center) {
            KcIcon(KcIcons.redPacket, RpColors.Gold, size = 22.dp)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(pkt.greeting, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = t.rowTitle)
            Text(
                sub + if (date.isNotEmpty()) " · $date" else "",
                color = colors.muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = t.caption,
            )
            // 发出的红包有退款时提示退回的币数
            val refunded = pkt.refundedAmount ?: 0
            if (sent && refunded > 0) {
                Text(
                    "没领完，退回 ${coins(refunded)} 币",
                    color = colors.ok,
                    style = t.caption,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // For sent records the amount is the packet total, shown with a minus sign; for
            // received records it is the claimed amount, shown with a plus sign.
            Text(
                (if (sent) "−" else "+") + coins(record.amount),
                color = if (sent) colors.text else RpColors.amount(),
                style = t.rowTitle,
                fontWeight = FontWeight.W600,
            )
            if (sent) {
                // 进行中用红色，其余状态用灰色
                val status = pkt.endedStatus ?: "active"
                val active = status == "active"
                val st = redPacketStatusText(status)
                val tint = if (active) RpColors.Red else colors.muted
                Text(
                    st,
                    Modifier.padding(top = 3.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(tint.copy(alpha = 0.1f))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = tint,
                    fontSize = 11.sp,
                )
            }
        }
        KcIcon(KcIcons.chevron, colors.subtle, modifier = Modifier.padding(start = 6.dp), size = 14.dp)
    }
}

/**
 * 解析记录分页；offset 计入复合键，保证跨页的 LazyColumn key 唯一。
 */
private fun parseRecordPage(
    obj: JsonObject?,
    sent: Boolean,
    offset: Int,
): RecordPage {
    // Skipped entries still use up an index, so pos keeps the server position of each surviving
    // item.
    val list = obj?.a("items").orEmpty().mapIndexedNotNull { idx, e ->
        val item = e.asObj() ?: return@mapIndexedNotNull null
        val pkt: RedPacketState
        val amount: Int
        val createdAt: String?
        val pos = idx + offset
        if (sent) {
            // 发出：item 即红包本身，金额取总额
            pkt = parseRedPacket(item) ?: return@mapIndexedNotNull null
            // A sent record shows the packet total, or 0 when that is missing.
            amount = pkt.total ?: 0
            createdAt = pkt.createdAt
            RedPacketRecord("s-${pkt.id}-$pos", pkt, amount, createdAt)
        } else {
            // 收到：item 为领取记录，红包嵌在 red_packet 中，amount 是我领到的
            val inner = item.o("red_packet") ?: return@mapIndexedNotNull null
            pkt = parseRedPacket(inner) ?: return@mapIndexedNotNull null
            // A received record shows the claimed amount and the claim's own created_at time, not
            // the packet's.
            amount = item.i("amount") ?: 0
            createdAt = item.s("created_at")
            RedPacketRecord("r-${pkt.id}-$pos", pkt, amount, createdAt)
        }
    }
    // Without a total in the response, the parsed count is used, so no further page is requested;
    // a missing sum becomes 0 rather than null.
    return RecordPage(
        items = list,
        total = obj?.i("total") ?: list.size,
        sum = obj?.i("sum") ?: 0,
    )
}

/** 拉一页红包记录接到 [items] 后面（[offset] 为 0 时先清空）；请求期间切了 Tab 的结果丢弃。 */
internal suspend fun fetch(
    sent: Boolean,
    graph: AppGraph,
    items: SnapshotStateList<RedPacketRecord>,
    tab: MutableIntState,
    total: MutableIntState,
    sum: MutableState<Int>,
    offset: Int,
) {
    // Works like the screen's local fetch, but stores results in the holders passed in and does
    // not track a raw loaded count.
    val t = tab.intValue
    val dir = if (sent) "sent" else "received"
    val obj = graph.api.get("/red-packets/mine?direction=$dir&limit=$PAGE_SIZE&offset=$offset").asObj()
    val page = parseRecordPage(obj, sent, offset)
    if (t != tab.intValue) return
    if (offset == 0) items.clear()
    items.addAll(page.items)
    total.intValue = page.total
    sum.value = page.sum
}

/** 接着已加载的条数再拉一页，期间标记加载中，失败写进 [error]。 */
internal suspend fun loadRedPacketRecords(
    tab: MutableIntState,
    loading: MutableState<Boolean>,
    items: SnapshotStateList<RedPacketRecord>,
    total: MutableIntState,
    sum: MutableState<Int>,
    sent: Boolean,
    graph: AppGraph,
    error: MutableState<String?>,
) {
    // The offset is items.size, the number of parsed rows already held: with 40 rows it requests
    // offset 40.
    loading.value = true
    error.value = null
    try {
        fetch(sent, graph, items, tab, total, sum, items.size)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error.value = userMessage(e)
    }
    // Reached after success or a caught failure; a rethrown cancellation skips it and leaves
    // loading true.
    loading.value = false
}
