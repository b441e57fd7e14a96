/*
 * Packs every value that the leaderboard list content needs into one function object, which a lazy
 * list builder calls with its LazyListScope. Calling it forwards the captured values unchanged to
 * addBoardItems, so the MutableState holders loadingMore, moreError and extra stay the same
 * objects the creator owns.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the leaderboard list; hands the captured state to [addBoardItems].
 */
internal class BoardListItems(
    private val all: List<BoardItem>,
    private val board: LevelBoard,
    private val type: KcType,
    private val colors: KcColors,
    private val period: String,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val loadingMore: MutableState<Boolean>,
    private val moreError: MutableState<String?>,
    private val graph: AppGraph,
    private val extra: MutableState<List<BoardItem>>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The argument order must match the parameter list of addBoardItems, and the list scope
        // goes last.
        addBoardItems(all, board, type, colors, period, nav, scope, loadingMore, moreError, graph, extra, listScope)
    }
}
