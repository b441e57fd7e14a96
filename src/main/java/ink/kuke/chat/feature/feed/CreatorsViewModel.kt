/*
 * Loads creators in pages of 30 through PostsApi and writes each result into its CreatorsState.
 */
package ink.kuke.chat.feature.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage

import kotlinx.coroutines.launch

/** 大佬入住 ViewModel。分页上拉加载。 */
class CreatorsViewModel(graph: AppGraph) : ViewModel() {
    private val api = PostsApi(graph.api)
    val state = CreatorsState()

    /** @param pull true=下拉刷新（保留已有列表静默刷新）；false=初次加载（骨架）。 */
    fun load(reset: Boolean, pull: Boolean = false) {
        // Load-more is ignored when no further page exists or another load is running. Reset loads
        // always proceed.
        if (!reset && (!state.hasMore || state.loadingMore || state.loading)) return
        when {
            reset && pull -> state.refreshing = true
            reset -> state.loading = !state.loaded   // 已有缓存就别闪骨架，静默刷新
            else -> state.loadingMore = true
        }
        state.error = null
        viewModelScope.launch {
            // A reset requests offset 0. Load-more uses the current item count as the offset, so
            // 60 items means the next request starts at 60.
            runCatching { api.creators(30, if (reset) 0 else state.items.size) }
                .onSuccess { state.apply(it, reset) }
                .onFailure { if (state.items.isEmpty()) state.error = it.userMessage() }
            // Runs after both outcomes because runCatching captures the failure. An error is
            // recorded only when the list is empty.
            state.loading = false; state.loadingMore = false; state.refreshing = false
        }
    }
}
