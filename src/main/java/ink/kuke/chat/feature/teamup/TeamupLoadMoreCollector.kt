package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// 接近底部时加载更多。
internal fun TeamupLoadMoreCollector(
    listState: LazyListState,
    vm: TeamupViewModel,
): FlowCollector<Int> = FlowCollector { last ->
    if (last >= listState.layoutInfo.totalItemsCount - 3) vm.loadMore()
}
