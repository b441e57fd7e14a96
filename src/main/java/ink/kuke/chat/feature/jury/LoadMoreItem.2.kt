package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.tasks.SoftButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 列表末尾的“加载更多”按钮项；加载中时忽略点击。 */
internal class LoadMoreItem(
    private val scope: CoroutineScope,
    private val ctx: JuryCtx,
    private val loadingMore: MutableState<Boolean>,
    private val rows: MutableState<List<VoteItem>>,
    private val filter: MutableState<String>,
    private val total: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            SoftButton(
                if (loadingMore.value) "正在加载…" else "加载更多",
                onClick = {
                    if (!loadingMore.value) {
                        // Set before launching, so a second tap that lands before the coroutine
                        // runs sees true and is ignored instead of starting another concurrent
                        // load.
                        loadingMore.value = true
                        // Until loadingMore turns false again, the button keeps the loading label
                        // and drops taps.
                        scope.launch { loadMorePage(ctx, rows, filter, total, loadingMore) }
                    }
                },
            )
        }
    }
}
