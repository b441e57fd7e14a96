package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** 今日得分卡。 */
internal class IntimacyTodayItem(
    private val detail: FriendIntimacyDetail,
    private val rulesState: MutableState<IntimacyRules>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
    // A mask of 0x10 with a skipping composer skips the card.
    if ((changed and 0x11) == 0x10 && composer.skipping) {
        composer.skipToGroupEnd()
        return
    }
    if (isTraceInProgress()) {
        traceEventStart(-1734543576, changed, -1, "ink.kuke.chat.feature.user.IntimacyScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IntimacyScreen.kt:170)")
    }
    // rulesState is read here during composition, so the card picks up new rules whenever
    // rulesState changes. The message total comes from the overall stats, not from today.
    TodayCard(
        today = detail.today,
        messagesMineTotal = detail.stats.messagesMine,
        rules = rulesState.value,
        composer = composer,
        changed = 0x0,
    )
    if (isTraceInProgress()) {
        traceEventEnd()
    }
  }
}
