package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme

/** 公示栏：按结论筛选、可下拉刷新的公示案件列表。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JuryBulletinPage(ctx: JuryCtx) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val filter = remember { mutableStateOf("all") }
    // 缓存“全部”筛选下的首屏结果和总数，再次进入时先显示缓存。
    val cache = remember(ctx.graph) { ctx.graph.screenCache.slot<Pair<List<PublicCase>, Int>>("jury.bulletin") }
    val seed = remember(cache) { cache.get() }
    val rows = remember { mutableStateOf(seed?.first ?: emptyList<PublicCase>()) }
    val total = remember { mutableIntStateOf(seed?.second ?: 0) }
    // With a cached seed the old rows show at once and the fetch replaces them quietly; the
    // spinner shows only without one.
    val loading = remember { mutableStateOf(seed == null) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val tick = remember { mutableIntStateOf(0) }

    // Keyed on filter and tick, so a filter change or a pull-to-refresh (which bumps tick) cancels
    // any running load and fetches page 0 again.
    LaunchedEffect(filter.value, tick.intValue) {
        runCatching {
            val items = ctx.api.publicCases(0, status = filter.value.takeIf { it != "all" })
            rows.value = items.items
            total.intValue = items.total
            error.value = null
            // Only "all" results are cached, because the page always opens on "all" and seeds from
            // this slot.
            if (filter.value == "all") cache.put(items.items to items.total)
        }.onFailure { error.value = it.userMessage() }
        // Cleared after both success and failure, so the spinner and refresh indicator always
        // stop.
        loading.value = false
        refreshing.value = false
    }
    KcPage(
        title = "公示栏",
        onBack = { ctx.back() },
    ) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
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
                filter.value = it
                // Rows still hold the previous filter's results, so the spinner covers them until
                // the new load finishes.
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
                JuryPullContent(colors, ctx, type, scope, loading, error, rows, tick, total, loadingMore, filter)
            }
        }
    }
}
