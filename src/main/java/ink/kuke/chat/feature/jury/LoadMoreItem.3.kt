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

@Composable
private fun LazyItemScope.LoadMoreItem(
    scope: CoroutineScope,
    ctx: JuryCtx,
    loadingMore: MutableState<Boolean>,
    rows: MutableState<List<Precedent>>,
    category: MutableState<String?>,
    total: MutableIntState,
) {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        SoftButton(
            if (loadingMore.value) "正在加载…" else "加载更多",
            onClick = {
                if (!loadingMore.value) {
                    // Set before launching, so a second tap before the request finishes fails the
                    // check above and is ignored.
                    loadingMore.value = true
                    // loadMorePrecedents resets loadingMore when it ends, and the label switches
                    // back.
                    scope.launch { loadMorePrecedents(ctx, rows, category, total, loadingMore) }
                }
            },
        )
    }
}
