package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme

/** 排行榜页：按周期（本周/本月/累计）加载排行榜并写入页面缓存，支持下拉刷新。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JuryRankingPage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val ty = KcTheme.type

    var period by remember { mutableStateOf("week") }
    // Seeded from the week cache to match the initial period; loading starts only when that cache
    // is empty.
    var board by remember { mutableStateOf<Leaderboard?>(ctx.graph.screenCache["jury.board.week"]) }
    var loading by remember { mutableStateOf(board == null) }
    var refreshing by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }; var tick by remember { mutableIntStateOf(0) }
    // Keyed on tick as well as period, so pull-to-refresh and retry refetch the same period;
    // switching period cancels the earlier request.
    LaunchedEffect(period, tick) {
        runCatching { ctx.api.leaderboard(period) }
            .onSuccess { it -> board = it; error = null; ctx.graph.screenCache.put("jury.board.$period", it) }
            .onFailure { error = it.userMessage() }
        // These are cleared after both success and failure, so a failed fetch still ends the
        // spinner and the pull indicator.
        loading = false; refreshing = false
    }
    KcPage("排行榜", onBack = { ctx.back() }) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            FilterChips(listOf("week" to "本周", "month" to "本月", "all" to "累计"), period) { it ->
                period = it
                val cached: Leaderboard? = ctx.graph.screenCache["jury.board.$it"]
                // 有缓存直接展示，否则进入加载态
                if (cached != null) board = cached else loading = true
            }
            PullToRefreshBox(refreshing, { refreshing = true; tick++ }, Modifier.weight(1f)) {
                when {
                    loading -> Loading()
                    // An error takes precedence over a cached board, so a failed refresh hides
                    // rows already shown.
                    error != null || board == null -> ErrorState(error ?: "暂未连接", { loading = true; tick++ })
                    else -> LazyColumn(Modifier.fillMaxSize()) { items(board!!.rows, key = { it.userId }) { RankingRow(it, c, ty) } }
                }
            }
        }
    }
}
