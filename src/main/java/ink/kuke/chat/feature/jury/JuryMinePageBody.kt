/*
 * Renders the personal review page: a loading text while loading, an error block with retry when
 * nothing has been loaded, and otherwise a lazy list. The list holds a stats card, an empty-state
 * note or the vote rows, and a load-more footer. All state comes in as hoisted MutableState
 * holders. The body only reads them, except for two places: the retry handler writes loading and
 * tick, and the footer is handed loadingMore, rows, filter and total. JuryMineStats and
 * JuryMineEmpty are stateless pieces that the list places as keyed items.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.tasks.Card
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
    // While loading is true nothing else is drawn, not even rows that were already fetched.
    if (loading.value) { CenterText("正在加载…"); return }
    // An error replaces the page only when no rows exist; if rows are on screen, the error is
    // ignored here and the list stays visible.
    if (error.value != null && rows.value.isEmpty()) {
        // Retry turns loading on and increments tick, so the loading text shows at once and
        // anything observing tick sees a new value.
        ErrorBlock(error.value!!, onRetry = { loading.value = true; tick.intValue = tick.intValue + 1 }); return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The stats card comes first when present and can appear together with the empty note
        // below it.
        stats.value?.let { s -> item(key = "stats") { JuryMineStats(s, type, colors) } }
        if (rows.value.isEmpty()) item(key = "empty") { JuryMineEmpty(type, colors) }
        val list = rows.value
        // Rows are keyed by caseId, so two rows sharing a caseId would make LazyColumn throw on
        // the duplicate key.
        items(count = list.size, key = { i -> list[i].caseId }) { i ->
            JuryVoteRow(list[i], colors, ctx, type)
        }
        // The footer shows while fewer rows are loaded than the total, e.g. 20 of 45. At 45 of 45,
        // or with a total of 0, it is gone.
        if (rows.value.size < total.intValue) {
            // JuryMineMore returns a function, which is then called with this item's scope.
            item(key = "more") { JuryMineMore(scope, ctx, loadingMore, rows, filter, total)(this) }
        }
    }
}

/** My review numbers: votes, settled, agreement and quality-check rates, abstentions, opinions. */
@Composable
internal fun JuryMineStats(s: MyStats, type: KcType, colors: KcColors) {
    Card {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth()) {
                // Each of the four label-value pairs gets an equal-weight column, so they split
                // the row width evenly.
                listOf(
                    "已评审" to s.votesTotal.toString(),
                    "已定案" to s.votesSettled.toString(),
                    "一致率" to rateText(s.agreementRate),
                    "质控正确率" to rateText(s.goldenRate),
                ).forEach { (label, value) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(value, color = colors.text, style = type.number)
                        Text(label, color = colors.muted, style = type.caption)
                    }
                }
            }
            // Abstentions, opinions and likes go on one muted caption line under the number row.
            Text(
                "弃权 ${s.abstainTotal} 次（${rateText(s.abstainRate)}）· 观点 ${s.opinionsTotal} 条 · 获赞 ${s.likesReceived}",
                color = colors.muted,
                style = type.caption,
            )
        }
    }
}

/** No votes yet. */
@Composable
internal fun JuryMineEmpty(type: KcType, colors: KcColors) {
    Text(
        "还没有评审记录。领到的案件投票后会出现在这里。",
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        color = colors.subtle,
        style = type.secondary,
        textAlign = TextAlign.Center,
    )
}
