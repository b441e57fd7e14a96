/*
 * Fetches the next page of precedents for the current category and appends it to the rows already
 * loaded.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// 请求失败时什么也不记，之后还可以再点继续加载
internal suspend fun loadMorePrecedents(
    ctx: JuryCtx,
    rows: MutableState<List<Precedent>>,
    category: MutableState<String>,
    total: MutableIntState,
    loadingMore: MutableState<Boolean>,
) {
    // The offset is the number of rows held, so with 20 loaded the request starts at 20.
    runCatching { ctx.api.precedents(offset = rows.value.size, category = category.value) }
        .onSuccess { page ->
            rows.value = rows.value + page.items
            total.intValue = page.total
        }
    // This runs after success or failure alike, so the loading flag is always cleared.
    loadingMore.value = false
}
