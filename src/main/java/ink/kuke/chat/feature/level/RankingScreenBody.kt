/*
 * Renders the ranking screen for whichever boards the availability flags allow, and lets the user
 * switch between them through a shared selected index. The board list is rebuilt on each
 * composition in a fixed order. The index kept in wanted is therefore a position in that list, not
 * a board kind, and it can point at a different board when flags change.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.CenterText
import ink.kuke.chat.feature.settings.Segmented

internal class RankingScreenBody(
    private val wanted: MutableIntState,
    private val graph: AppGraph,
) : @Composable ((Availability) -> Unit) {
    @Composable
    override fun invoke(available: Availability) {
        val boards = buildList {
            if (available.level) add(Board.Level to "活跃榜")
            // 与心意值同名的「X榜」：去掉末尾「值」，去掉后为空时沿用原名
            if (available.charm) add(
                Board.Charm to (available.charmLabel.removeSuffix("值").ifBlank { available.charmLabel } + "榜")
            )
            if (available.intimacy) add(Board.Intimacy to "亲密榜")
            if (available.jury) add(Board.Jury to "风纪榜")
        }
        // This branch is reached only when all four availability flags are off.
        if (boards.isEmpty()) {
            CenterText(
                "排行榜还没有开放\n" +
                    "当前连接的服务端还没有开放账号等级、礼物或亲密度排行，开放后这里会自动出现。"
            )
        } else {
            // Clamping keeps a stale index usable when boards disappear. For example, wanted 3
            // with two open boards selects index 1.
            val selected = wanted.intValue.coerceIn(0, boards.lastIndex)
            Column(Modifier.fillMaxSize()) {
                // With a single board the switcher is hidden and that board shows directly.
                if (boards.size > 1) {
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Segmented(boards.map { it.second }, selected, { wanted.intValue = it })
                    }
                }
                when (boards[selected].first) {
                    Board.Level -> LevelBoardTab(graph)
                    Board.Charm -> CharmBoard(graph, available.charmLabel)
                    Board.Intimacy -> IntimacyBoard(graph)
                    Board.Jury -> JuryBoard(graph)
                }
            }
        }
    }
}
