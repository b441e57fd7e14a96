/*
 * Shows the season banner, whose callback launches an animated list scroll in the given scope.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 季节引导条。
@Composable
internal fun LazyItemScope.SeasonBannerItem(
    vm: TeamupViewModel,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    SeasonBanner(vm) {
        scope.launch {
            // The target is index 4 when recommendations exist and no skill filter is set,
            // otherwise 2.
            listState.animateScrollToItem(
                if (vm.recommended().isNotEmpty() && vm.skill == null) 4 else 2
            )
        }; Unit
    }
}
