package ink.kuke.chat.feature.feed

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(private val list: PostList, private val vm: FeedViewModel) : FlowCollector<Int> {
  // Requests the next page once the emitted index reaches the last two posts.
  override suspend fun emit(value: Int) {
    // With 10 posts, index 8 or above triggers a load. An empty list never triggers one.
    if (list.posts.isNotEmpty() && value >= list.posts.size - 2) {
      vm.loadMore()
    }
  }
}

// Requests the next page once the last visible index reaches the end of the loaded posts.
internal class TopicLoadMoreCollector(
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
