/*
 * Shows a group's featured messages as a paged, refreshable list with a quota card, and lets staff
 * unfeature entries. The page seeds its state holders from a per-conversation cached snapshot and
 * then reloads from offset 0. loadFeaturedPage serves both the reload and the append of later
 * pages: it shares the loading, refreshing and loadingMore flags with the UI and writes the cache
 * only on reloads. Removal goes through a confirm dialog driven by confirmRemove. The realtime
 * collector and the content receive the same holders, so all paths update one list.
 */
package ink.kuke.chat.feature.groupplus

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.listTime
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.ReadOnlyActions
import ink.kuke.chat.feature.chat.ReadOnlyMessageBody
import ink.kuke.chat.feature.chat.ReadOnlyMessageHost
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This is the limit sent with each request. The offset is the current list length, so after 30
 * items the next call asks for offset 30.
 */
internal const val FEATURED_PAGE_SIZE = 30

/**
 * 本群的精华消息页（聊天页里的浮层）：顶部是精华额度，下面按设为精华的时间列出快照，可下拉刷新、滚动翻页。
 * 点一条跳回原消息（[onJump]，原消息不在时只提示）；群主和管理员（[staff]）可以取消精华，额度满时 [onUpgrade]。
 */
@Composable
fun FeaturedMessagesPage(
    graph: AppGraph,
    conversationId: Long,
    staff: Boolean,
    onBack: () -> Unit,
    onJump: (Long) -> Unit,
    onUpgrade: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember(graph) { GroupPlusApi(graph) }
    // The slot key includes the conversation id, so each group's snapshot is cached separately.
    val cache = remember(graph, conversationId) { graph.screenCache.slot<FeaturedSnapshot>("featured.$conversationId") }
    // Starts from the cached snapshot, so the list draws at once and the first load only refreshes it.
    val snapshot = remember(conversationId) { cache.get() }
    // These holders are keyed on conversationId, so switching groups reseeds them from that
    // group's snapshot. The flags below keep their values across that switch.
    val items = remember(conversationId) { mutableStateOf(snapshot?.items ?: emptyList()) }
    val total = remember(conversationId) { mutableIntStateOf(snapshot?.total ?: 0) }
    val hasMore = remember(conversationId) { mutableStateOf(snapshot?.hasMore ?: false) }
    val info = remember(conversationId) { mutableStateOf(snapshot?.info) }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val tick = remember { mutableIntStateOf(0) }
    val confirmRemove = remember { mutableStateOf<FeaturedItem?>(null) }

    // Bumping tick reruns this effect and reloads from offset 0. refresh uses the snapshot
    // captured at first composition, so when the page opened with cached data, reloads stay
    // silent.
    LaunchedEffect(conversationId, tick.intValue) {
        loadFeaturedPage(cache, items, loading, refreshing, loadingMore, api, conversationId, total, hasMore, error, context, info, clearBeforeLoad = true, refresh = snapshot != null)
    }
    // Collection lasts until conversationId changes or the page leaves composition, and the
    // effect's coroutine is then cancelled.
    LaunchedEffect(conversationId) {
        graph.realtime.events.collect(
            FeaturedEventCollector(conversationId, Ref.ObjectRef<Job?>(), scope, cache, items, loading, refreshing, loadingMore, api, total, hasMore, error, context, info),
        )
    }
    ReadOnlyMessageHost(graph) { actions ->
        KcPage("精华消息", onBack) {
            FeaturedMessagesRefreshContent(
                scope, api, conversationId, context, cache, refreshing, items, loading, loadingMore, total, hasMore,
                error, info, staff, onUpgrade, KcTheme.colors, KcTheme.type, actions, onJump, tick, confirmRemove,
            )()
        }
    }
    // The dialog is shown only while confirmRemove holds an item. Dismissing it clears the holder.
    confirmRemove.value?.let { item ->
        val remove = FeaturedMessagesPageAction(scope, items, api, conversationId, item, loading, refreshing, cache, loadingMore, total, hasMore, error, info, context, confirmRemove)
        KcConfirm(
            "取消精华",
            "这条消息会从精华里移除，原消息不受影响。",
            "取消精华",
            danger = true,
            onConfirm = { remove() },
            onDismiss = { confirmRemove.value = null },
        )
    }
}

/**
 * 拉一页精华。[clearBeforeLoad] 从头拉并替换列表（列表为空时显示加载中，否则显示刷新中）；
 * 否则在末尾追加下一页。[refresh] 为后台刷新，不显示任何加载态。从头拉时顺带刷新精华额度并写缓存。
 */
internal suspend fun loadFeaturedPage(
    cache: CacheSlot<FeaturedSnapshot>,
    items: MutableState<List<FeaturedItem>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    api: GroupPlusApi,
    conversationId: Long,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    info: MutableState<PlusInfo?>,
    clearBeforeLoad: Boolean,
    refresh: Boolean = false,
) {
    // An append is skipped while any load is running or when no pages remain. A reload from the
    // top is never skipped here.
    if (!clearBeforeLoad && (loading.value || loadingMore.value || !hasMore.value)) return
    // The flag set depends on the call. An append sets loadingMore. A silent refresh sets none. A
    // reload over an empty list sets loading. Any other reload sets refreshing.
    when {
        !clearBeforeLoad -> loadingMore.value = true
        refresh -> Unit
        items.value.isEmpty() -> loading.value = true
        else -> refreshing.value = true
    }
    try {
        // On a reload the offset is 0. Otherwise it equals the number of items already shown.
        val offset = if (clearBeforeLoad) 0 else items.value.size
        val page = api.featured(conversationId, FEATURED_PAGE_SIZE, offset)
        // runCatching keeps a failed quota fetch from failing the page. The previous info then
        // stays in place.
        if (clearBeforeLoad) runCatching { api.info(conversationId) }.onSuccess { info.value = it }
        // A page that overlaps the list after removals would repeat ids, which the keyed list rejects.
        val merged = if (clearBeforeLoad) page.items else (items.value + page.items).distinctBy { it.id }
        items.value = merged
        total.value = page.total
        hasMore.value = page.hasMore
        error.value = null
        // Only the first page is cached. After appending, the cache still holds the first 30 items
        // with that page's hasMore value.
        if (clearBeforeLoad) cache.put(FeaturedSnapshot(merged, page.total, page.hasMore, info.value))
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so leaving the page is not reported as a load error.
        throw e
    } catch (e: Throwable) {
        // The error is always stored. A toast is added only when a list is visible and the load
        // was not silent.
        error.value = e.userMessage()
        // With a list on screen the error cannot replace it, so it is shown as a toast.
        if (items.value.isNotEmpty() && !refresh) toast(context, e.userMessage())
    } finally {
        // All three flags are cleared, whichever one this call set, including on failure.
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
    }
}

/** 确认取消精华：关掉确认框，在 [scope] 里移除并重拉列表。 */
internal fun runFeaturedPageAction(
    scope: CoroutineScope,
    items: MutableState<List<FeaturedItem>>,
    api: GroupPlusApi,
    conversationId: Long,
    item: FeaturedItem,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    cache: CacheSlot<FeaturedSnapshot>,
    loadingMore: MutableState<Boolean>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<PlusInfo?>,
    context: Context,
    selection: MutableState<FeaturedItem?>,
): Job {
    // The dialog closes before the launch, so it disappears at once while the removal runs. The
    // returned Job lets the caller follow or cancel it.
    selection.value = null
    return scope.launch {
        removeFeaturedItem(api, conversationId, item, items, total, cache, loading, refreshing, loadingMore, hasMore, error, context, info)
    }
}

/** 一条精华：发送者与时间、只读消息正文、设置人；群主和管理员多一个「取消精华」。 */
@Composable
internal fun FeaturedRow(item: FeaturedItem, actions: ReadOnlyActions, staff: Boolean, onOpen: () -> Unit, onRemove: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val m = item.message
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name falls back from the message's display name to the sender's, then to a
            // generic member label.
            Text(
                m.senderDisplayName ?: m.sender?.displayName ?: "群成员",
                Modifier.weight(1f), color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(listTime(m.createdAt), color = colors.subtle, style = type.caption)
        }
        Column(Modifier.padding(top = 6.dp)) {
            // A recalled entry shows a placeholder instead of the message body.
            if (item.recalled) Text("这条消息已被撤回。", color = colors.muted, style = type.secondary)
            else ReadOnlyMessageBody(m, actions)
        }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // If the setter is "A" and the message is gone, this gives "A 设为精华 · 原消息已不在". Without
            // a setter it gives just "原消息已不在". With neither it is empty.
            val note = buildString {
                item.setByName?.takeIf { it.isNotBlank() }?.let { append(it).append(" 设为精华") }
                if (!item.messageExists) append(if (isEmpty()) "原消息已不在" else " · 原消息已不在")
            }
            Text(note, Modifier.weight(1f), color = colors.subtle, style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (staff) {
                Text(
                    "取消精华",
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onRemove).padding(horizontal = 8.dp, vertical = 4.dp),
                    color = colors.danger, style = type.caption, fontWeight = FontWeight.W600,
                )
            }
        }
    }
}

/** 精华额度卡：已用 / 上限；满了时群主和管理员可以去升级。 */
@Composable
internal fun FeaturedQuota(info: PlusInfo?, staff: Boolean, onUpgrade: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Nothing is known before the first load, so the card waits for it.
    val plus = info ?: return
    val used = plus.usage.featuredCount
    val limit = plus.limits.featuredLimit
    // Full means the limit is at least 1 and usage has reached it. With limit 10 and used 10 it is
    // full. With limit 0 and used 5 it is not, because 0 is outside 1..5.
    val full = limit in 1..used
    Row(
        Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(12.dp)).background(colors.panelMuted)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (full) "精华已满 ${formatLimit(used)} / ${formatLimit(limit)}" else "精华 ${formatLimit(used)} / ${formatLimit(limit)}",
            Modifier.weight(1f), color = if (full) colors.warn else colors.muted, style = type.caption,
        )
        // The upgrade link appears only for staff, and only when the quota is full.
        if (staff && full) {
            Text(
                "升级",
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onUpgrade).padding(horizontal = 8.dp, vertical = 4.dp),
                color = colors.accent, style = type.caption, fontWeight = FontWeight.W600,
            )
        }
    }
}
