/*
 * Renders end-of-list "load more" buttons for public cases, my votes and precedents, each driven
 * by Compose state owned by the caller. A click is ignored while loadingMore is true. Otherwise
 * the flag is set at once and a coroutine on the given scope fetches the next page, using the
 * current row count as the offset. A successful page is appended to rows and replaces total, and
 * the flag is cleared afterwards whether or not the request failed.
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

/**
 * Public-case variant; the caller reads the appended rows and the new total through the shared
 * states.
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
            // The label reads loadingMore on each composition, so it switches to 正在加载… while a
            // page is in flight.
            SoftButton(
                if (loadingMore.value) "正在加载…" else "加载更多",
                onClick = {
                    // 防连点：加载中忽略点击
                    if (!loadingMore.value) {
                        // Set before launching, so a second click that lands before the coroutine
                        // starts already sees true.
                        loadingMore.value = true
                        scope.launch {
                            runCatching {
                                // The offset is the loaded count, so with 20 rows shown the
                                // request starts at 20; a filter of "all" sends outcome = null.
                                ctx.api.publicCases(
                                    rows.value.size,
                                    outcome = filter.value.takeIf { it != "all" },
                                )
                            }.onSuccess { p ->
                                rows.value = rows.value + p.items
                                // total is replaced by the returned count, not added to.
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

/** 列表末尾的“加载更多”按钮项；加载中时忽略点击。 */
internal class JuryMineMore(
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
                        loadingMore.value = true
                        // Same guard and flag as the public-case button, with the request handed
                        // to loadMorePage.
                        scope.launch { loadMorePage(ctx, rows, filter, total, loadingMore) }
                    }
                },
            )
        }
    }
}

@Composable
internal fun LazyItemScope.LoadMoreItem(
    scope: CoroutineScope,
    ctx: JuryCtx,
    loadingMore: MutableState<Boolean>,
    rows: MutableState<List<Precedent>>,
    category: MutableState<String>,
    total: MutableIntState,
) {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        SoftButton(
            if (loadingMore.value) "正在加载…" else "加载更多",
            onClick = {
                if (!loadingMore.value) {
                    loadingMore.value = true
                    // Precedents are paged by category rather than filter, and the work is handed
                    // to loadMorePrecedents along with the same flag.
                    scope.launch { loadMorePrecedents(ctx, rows, category, total, loadingMore) }
                }
            },
        )
    }
}

/** Appends the next page of my votes under [filter] ("all" sends none); a failure keeps the rows. */
private suspend fun loadMorePage(
    ctx: JuryCtx,
    rows: MutableState<List<VoteItem>>,
    filter: MutableState<String>,
    total: MutableIntState,
    loadingMore: MutableState<Boolean>,
) {
    // The offset is rows.value.size again, so pages append in order while only one load runs at a
    // time, which the loadingMore guard ensures.
    runCatching { ctx.api.votes(rows.value.size, state = filter.value.takeIf { it != "all" }) }
        .onSuccess { page ->
            rows.value = rows.value + page.items
            total.intValue = page.total
        }
    // Runs after runCatching even when the request fails, so the button leaves its loading state
    // and accepts clicks again.
    loadingMore.value = false
}
