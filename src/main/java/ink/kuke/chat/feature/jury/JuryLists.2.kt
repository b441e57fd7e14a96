package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.EmptyState
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

@Composable
fun JuryMinePage(ctx: JuryCtx) {
    val t = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val filterSt = remember { mutableStateOf("all") } // all | open | closed
    val cacheSlot = remember(ctx.graph) { ctx.graph.screenCache.slot<Triple<List<VoteItem>, Int, MyStats?>>("jury.mine") }
    val cachedMine = remember(cacheSlot) { cacheSlot.get() }
    val rowsSt = remember { mutableStateOf(cachedMine?.first ?: emptyList<VoteItem>()) }
    val totalSt = remember { mutableIntStateOf(cachedMine?.second ?: 0) }
    val statsSt = remember { mutableStateOf<MyStats?>(cachedMine?.third) }
    // The spinner only shows when nothing was cached; cached rows stay visible while the fresh
    // request runs.
    val loadingSt = remember { mutableStateOf(cachedMine == null) }
    val refreshingSt = remember { mutableStateOf(false) }
    val loadingMoreSt = remember { mutableStateOf(false) }
    val errorSt = remember { mutableStateOf<String?>(null) }
    val tickSt = remember { mutableIntStateOf(0) }
    val filter = filterSt.value
    val tick = tickSt.intValue

    // Reruns when the filter changes or a pull-to-refresh bumps the tick, which forces a reload
    // even if the filter is unchanged.
    LaunchedEffect(filter, tick) {
        try {
            val f = filterSt.value
            val page = ctx.api.votes(0, status = if (f == "all") null else f)
            rowsSt.value = page.items
            totalSt.intValue = page.total
            // Stats are optional: a failed request keeps the previous value
            val s = runCatching { ctx.api.myStats() }.getOrNull()
            statsSt.value = s ?: statsSt.value
            errorSt.value = null
            // Only the unfiltered list is cached, so an "open" or "closed" page never seeds the
            // "all" view on the next visit.
            if (filterSt.value == "all") cacheSlot.put(Triple(page.items, page.total, statsSt.value))
        } catch (e: Throwable) {
            errorSt.value = userMessage(e)
        } finally {
            loadingSt.value = false
            refreshingSt.value = false
        }
    }

    KcPage(title = "我的评审", onBack = { ctx.back() }) {
        Column(Modifier.fillMaxSize()) {
            FilterChips(
                listOf("all" to "全部", "open" to "未定案", "closed" to "已定案"),
                filterSt.value,
                onSelect = { filterSt.value = it; loadingSt.value = true },
            )
            PullToRefreshBox(
                isRefreshing = refreshingSt.value,
                onRefresh = { refreshingSt.value = true; tickSt.intValue += 1 },
                modifier = Modifier.weight(1f),
            ) {
                when {
                    loadingSt.value && rowsSt.value.isEmpty() -> EmptyState("加载中…")
                    // Errors take over the screen only when there are no rows; otherwise the
                    // existing list stays.
                    errorSt.value != null && rowsSt.value.isEmpty() -> ErrorState(errorSt.value!!)
                    rowsSt.value.isEmpty() -> EmptyState(if (filter == "closed") "暂无已定案的评审" else "暂无评审记录")
                    else -> {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            item("hdr") {
                                PullHints()
                                val s = statsSt.value
                                // The stats card only appears in the unfiltered view.
                                if (s != null && filter == "all") MineStatsCard(s)
                            }
                            items(rowsSt.value, key = { it.voteIds.id }) { v ->
                                MineVoteCard(v, type, t)
                            }
                            item("foot") {
                                LoadMoreFooter(rowsSt.value.size, totalSt.intValue, loadingMoreSt.value) {
                                    // Stops a second page request while one is still running.
                                    if (loadingMoreSt.value) return@LoadMoreFooter
                                    loadingMoreSt.value = true
                                    scope.launch {
                                        try {
                                            val f = filterSt.value
                                            val page = ctx.api.votes(
                                                rowsSt.value.size,
                                                status = if (f == "all") null else f,
                                            )
                                            // Pages are appended, so vote ids must be unique
                                            // across pages to keep the item keys distinct.
                                            rowsSt.value = rowsSt.value + page.items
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
