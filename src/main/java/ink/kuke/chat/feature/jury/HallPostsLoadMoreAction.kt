/*
 * Fetches the next page of hall posts and appends it to the current rows. The number of rows
 * already loaded is the offset, so 40 loaded rows request offset 40.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableState

/** 加载下一页时用当前已加载条数作偏移；不足 20 条即视为没有更多。 */
internal class HallPostsLoadMoreAction(
    private val ctx: JuryCtx,
    private val rowsState: MutableState<List<HallPost>>,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        runCatching { ctx.api.hallPosts(rowsState.value.size) }
            .onSuccess { page ->
                rowsState.value = rowsState.value + page
                hasMoreState.value = page.size >= 20
            }
        // The loading flag is cleared on both outcomes; a failure leaves the rows and hasMore
        // untouched.
        loadingMoreState.value = false
    }
}
