/*
 * Chooses one of four exclusive views from state the caller owns. Loading wins over everything,
 * and an error shows only when there is no board. A board with items renders as a lazy list, and
 * anything else falls to the empty text. Retry writes back into the caller's loading and tick
 * states.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Content of the jury ranking page's pull-to-refresh box: loading text, an error block
 * with retry, the leaderboard list, or an empty-state text.
 */
@Composable
internal fun BoxScope.JuryRankingPullToRefreshContent(
    colors: KcColors,
    type: KcType,
    board: MutableState<Leaderboard?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    tick: MutableIntState,
) {
    // Read into a local so the null checks below smart-cast, which a MutableState property cannot.
    val b = board.value
    if (loading.value) {
        CenterText("正在加载…")
    } else if (b == null && error.value != null) {
        val errText = error.value!!
        // Retry: show loading again and bump the tick so the page reloads.
        val onRetry: () -> Unit = remember {
            {
                loading.value = true
                tick.intValue = tick.intValue + 1
            }
        }
        ErrorBlock(errText, onRetry)
    } else if (b != null && b.items.isNotEmpty()) {
        val contentPadding = PaddingValues(12.dp)
        val verticalArrangement = Arrangement.spacedBy(8.dp)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement,
        ) {
            // The caller's own row comes first, and only when `me` is non-null.
            b.me?.let { meItem ->
                item(key = "me") {
                    MyRankRow(
                        colors = colors,
                        me = meItem,
                        type = type
                    )
                }
            }
            // Ranks serve as keys, so duplicate ranks within one list make LazyColumn throw.
            items(b.items, key = { it.rank }) { item ->
                RankItem(
                    colors = colors,
                    item = item,
                    type = type
                )
            }
        }
    } else {
        // Reached for a board with no items, or for no board and no error.
        CenterText("本期还没有人上榜")
    }
}
