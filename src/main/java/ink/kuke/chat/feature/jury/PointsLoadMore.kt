package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 加载下一页积分流水并续接，清除加载标志。 */
suspend fun pointsLoadMore(
    ctx: JuryCtx,
    rows: MutableState<List<PointItem>>,
    count: MutableIntState,
    loadingMore: MutableState<Boolean>,
) {
    // The loaded row count is the offset for the next page.
    runCatching { ctx.api.points(rows.value.size) }
        .onSuccess { page ->
            rows.value = rows.value + page.items
            count.intValue = page.count
        }
    // This is cleared even when loading fails, and the existing rows are kept.
    loadingMore.value = false
}
