package ink.kuke.chat.feature.groupplus

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast

/**
 * Unfeatures [target] on the server. On success it is dropped from the local list, the total is
 * decremented and the list is reloaded from scratch; on failure the error is shown as a toast.
 */
internal suspend fun removeFeaturedItem(
    api: GroupPlusApi,
    conversationId: Long,
    target: FeaturedItem,
    itemsState: MutableState<List<FeaturedItem>>,
    totalState: MutableState<Int>,
    cache: CacheSlot<FeaturedSnapshot>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    ctx: Context,
    plusInfoState: MutableState<PlusInfo?>,
) {
    val result = runCatching { api.removeFeatured(conversationId, target.id) }
    result.onSuccess {
        // Matches by id, so every entry with that id is dropped, duplicates included, and the
        // other items keep their order.
        val remaining = itemsState.value.filterNot { it.id == target.id }
        itemsState.value = remaining
        // Clamped so a total that is already 0 never goes negative: 0 - 1 becomes 0, not -1.
        totalState.value = (totalState.value - 1).coerceAtLeast(0)
        loadFeaturedPage(
            cache, itemsState, loadingState, refreshingState, loadingMoreState, api, conversationId,
            totalState, hasMoreState, errorState, ctx, plusInfoState, clearBeforeLoad = true,
        )
    }
    // On failure this function leaves the list, total and cache untouched; the toast is the only
    // feedback.
    result.onFailure { toast(ctx, it.userMessage()) }
}
