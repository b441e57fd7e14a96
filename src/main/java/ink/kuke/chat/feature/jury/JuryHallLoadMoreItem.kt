/*
 * Draws the footer button of the hall post list. Its label follows the shared loading flag, and a
 * tap starts a load-more request in the given scope. The button sets the flag here, and
 * HallPostsLoadMoreAction clears it when the request finishes.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.SoftButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 列表尾部的“加载更多”按钮。 */
private class JuryHallLoadMoreItem(
    private val scope: CoroutineScope,
    private val ctx: JuryCtx,
    private val loadingMoreState: MutableState<Boolean>,
    private val rowsState: MutableState<List<HallPost>>,
    private val hasMoreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            SoftButton(
                if (loadingMoreState.value) "正在加载…" else "加载更多",
                {
                    // Taps are ignored while a load runs, so a second tap cannot request the same
                    // offset again and append duplicate rows.
                    if (!loadingMoreState.value) {
                        loadingMoreState.value = true
                        scope.launch { HallPostsLoadMoreAction(ctx, rowsState, hasMoreState, loadingMoreState).invoke() }
                    }
                },
            )
        }
    }
}
