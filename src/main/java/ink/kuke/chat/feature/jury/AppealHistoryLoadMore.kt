/*
 * Shows a centered button that requests the next page of the user's appeals and appends it to
 * rows. loadingMore drives the label and blocks overlapping requests.
 */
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

/** 加载更多：以已加载条数为偏移请求下一页，成功后追加并更新总数。 */
@Composable
internal fun LazyItemScope.AppealHistoryLoadMore(
    scope: CoroutineScope,
    ctx: JuryCtx,
    loadingMore: MutableState<Boolean>,
    rows: MutableState<List<AppealMineItem>>,
    total: MutableIntState,
) {
    Box(
        Modifier.fillMaxWidth().padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        SoftButton(if (loadingMore.value) "正在加载…" else "加载更多", {
            // Ignores taps while a request is still running, so the same page is not fetched
            // twice.
            if (loadingMore.value) return@SoftButton
            loadingMore.value = true
            scope.launch {
                // The offset is the current row count: with 20 rows loaded, the request starts at
                // 20. Failures are swallowed, so rows and total stay unchanged.
                runCatching { ctx.api.appealsMine(rows.value.size) }
                    .onSuccess { page ->
                        rows.value = rows.value + page.items
                        // Replaces total with the server's count instead of adding to it.
                        total.intValue = page.total
                    }
                // Runs after both success and failure, so the button works again either way.
                loadingMore.value = false
            }
        })
    }
}
