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

/**
 * Shares its state holders with the list; appends rows and updates total in place.
 */
internal class LoadMoreItem(
    private val scope: CoroutineScope,
    private val ctx: JuryCtx,
    private val loadingMore: MutableState<Boolean>,
    private val rows: MutableState<List<PublicCase>>,
    private val filter: MutableState<String>,
    private val total: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(
            Modifier.fillMaxWidth().padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            SoftButton(
                if (loadingMore.value) "正在加载…" else "加载更多",
                onClick = {
                    // 防连点：加载中忽略点击
                    if (!loadingMore.value) {
                        // Set before launching, so the very next click already sees it.
                        loadingMore.value = true
                        scope.launch {
                            runCatching {
                                // Offset is the count already loaded, so pages follow on; "all"
                                // sends no filter.
                                ctx.api.publicCases(
                                    rows.value.size,
                                    f = filter.value.takeIf { it != "all" },
                                )
                            }.onSuccess { p ->
                                rows.value = rows.value + p.items
                                // Total is replaced by the server's latest figure, not added up.
                                total.intValue = p.total
                            }
                            // 失败静默，成功才追加；无论成败都清除加载标记
                            loadingMore.value = false
                        }
                    }
                },
            )
        }
    }
}
