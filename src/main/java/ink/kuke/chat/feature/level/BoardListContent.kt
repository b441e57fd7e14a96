/*
 * Draws a leaderboard as a scrolling list, with an optional bar pinned at the bottom for the
 * viewer's own entry. The rows come from the board's first page plus the `extra` state, and
 * reading that state ties recomposition to later appends. The row count is checked against
 * `board.total` to decide whether a load-more row goes at the end. The shared `loadingMore` and
 * `moreError` states and the coroutine scope are handed to that row untouched. `period` sets the
 * wording in both the list rows and the pinned bar.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

/**
 * 渲染排行榜列表区域，含列表体与底部"你的位置"固定条。
 */
internal class BoardListContent(
    private val extra: MutableState<List<BoardItem>>,
    private val type: KcType,
    private val colors: KcColors,
    private val period: String,
    private val nav: AppNav,
    private val loadingMore: MutableState<Boolean>,
    private val moreError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
) {

    @Composable
    fun Content(board: LevelBoard) {
        // Rows are the board's own items followed by any appended pages, e.g. 20 + 20 gives 40
        // rows.
        val list = board.items + extra.value
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 8.dp,
                    end = 16.dp,
                    // 列表底部留出"你的位置"常驻条高度，避免底部内容被遮挡。
                    bottom = if (board.me != null) 88.dp else 24.dp,
                ),
            ) {
                // The empty-state item shows only when both the board items and the appended pages
                // are empty. A load-more row can still follow it if `total` is above zero.
                if (list.isEmpty()) {
                    item { with(BoardListEmptyItem(type, colors)) { Content() } }
                }
                // Keys join rank and user id, using 0 when there is no user, e.g. "3-0".
                items(list, key = { "${it.rank}-${it.user?.id ?: 0L}" }) { item ->
                    val isMonth = period == "month"
                    // 按条目与导航缓存点击回调。
                    val onClick = remember(item, nav) { BoardItemOpenUser(item, nav) }
                    BoardRow(item, isMonth, onClick)
                }

                // The load-more row stays while fewer rows are shown than the board total, e.g. 40
                // < 55. It gets the current list and the `extra` state it belongs with.
                if (list.size < board.total) {
                    item { BoardLoadMoreItem(scope, loadingMore, moreError, graph, period, list, extra) }
                }
            }

            // The bar is drawn over the list inside the same Box, aligned to the bottom. It only
            // appears when `me` exists, which matches the larger 88.dp bottom padding on the list.
            board.me?.let { me ->
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(16.dp)
                        .navigationBarsPadding(),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.accentSoft)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = "你的位置",
                            style = type.caption,
                            color = colors.accent,
                            modifier = Modifier.padding(end = 10.dp),
                        )
                        // Giving the rank weight 1 lets it fill the spare width, which pushes the
                        // level icons and the detail text to the right edge.
                        Text(
                            text = formatRank(me.rank),
                            style = type.rowTitle,
                            color = colors.text,
                            fontWeight = FontWeight.W700,
                            modifier = Modifier.weight(1f),
                        )
                        LevelIcons(me.level, Modifier, 14.dp, true)
                        // This uses the same `"month"` check as the list rows. The month view
                        // shows the gained amount with a plus sign, and the other view shows
                        // active days followed by "天".
                        val detail = if (period == "month") {
                            "本月 +${formatDays(me.gained)}"
                        } else {
                            "${formatDays(me.activeDays)} 天"
                        }
                        Text(
                            text = detail,
                            style = type.caption,
                            color = colors.muted,
                            modifier = Modifier.padding(start = 10.dp),
                        )
                    }
                }
            }
        }
    }
}
