/*
 * A lazy-list item that draws today's score card from the detail's today data and the user's own
 * total message count.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 今日得分卡。 */
internal class IntimacyTodayItem(
    private val detail: FriendIntimacyDetail,
    private val rulesState: MutableState<IntimacyRules>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(lazyItemScope: LazyItemScope) {
    // `rulesState.value` is read during composition, so a rules update from a load recomposes this
    // card even when the detail is unchanged.
    TodayCard(
        today = detail.today,
        messagesMineTotal = detail.stats.messagesMine,
        rules = rulesState.value,
    )
  }
}
