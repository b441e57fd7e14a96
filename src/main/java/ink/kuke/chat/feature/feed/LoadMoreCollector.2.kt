package ink.kuke.chat.feature.feed

import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the last visible index reaches the end of the loaded posts.
internal class LoadMoreCollector(
    private val list: PostList,
    private val vm: TopicViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(lastVisible: Int) {
        // Without this, an empty list gives size - 1 = -1 and the default index 0 would trigger
        // loading.
        if (list.posts.isEmpty()) return
        if (lastVisible >= list.posts.size - 1) vm.loadMore()
    }
}
