package ink.kuke.chat.feature.feed

import kotlinx.coroutines.flow.FlowCollector

internal class CreatorsHallLoadMoreCollector(
    private val state: CreatorsState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    // Requests the next page once the visible index is within three items of the end.
    override suspend fun emit(value: Int) {
        // With 10 items, indices 7 to 9 trigger a load. An empty list never does, and every
        // qualifying emission calls onLoadMore again.
        if (state.items.isNotEmpty() && value >= state.items.size - 3) {
            onLoadMore()
        }
    }
}
