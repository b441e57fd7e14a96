package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

/** 我的票：综合统计 + 分页名单。 */
@Composable
internal fun BoxScope.JuryMinePageBody(
    type: KcType,
    colors: KcColors,
    ctx: JuryCtx,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<VoteItem>>,
    tick: MutableIntState,
    stats: MutableState<MyStats?>,
    total: MutableIntState,
    loadingMore: MutableState<Boolean>,
    filter: MutableState<String>,
) {
    // While loading, this text replaces the whole body, so stats and rows already loaded are
    // hidden too.
    if (loading.value) { CenterText("正在加载…"); return }
    // The full-screen error appears only when nothing is loaded; with rows present, the error is
    // not shown and the list stays.
    if (error.value != null && rows.value.isEmpty()) {
        ErrorBlock(error.value!!, onRetry = { loading.value = true; tick.intValue = tick.intValue + 1 }); return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        stats.value?.let { s -> item(key = "stats") { JuryMineStats(s, type, colors) } }
        if (rows.value.isEmpty()) item(key = "empty") { JuryMineEmpty(type, colors) }
        val list = rows.value
        // Keys are caseId, so each case may appear only once in rows; Compose rejects duplicate
        // keys.
        items(count = list.size, key = { i -> list[i].caseId }) { i ->
            JuryVoteRow(list[i], colors, ctx, type)
        }
        // The "more" item shows only while fewer rows are loaded than total; a total of 0 never
        // shows it.
        if (rows.value.size < total.intValue) {
            item(key = "more") { JuryMineMore(scope, ctx, loadingMore, rows, filter, total) }
        }
    }
}
