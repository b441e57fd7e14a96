package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ink.kuke.chat.core.model.User

/** 头部英雄卡。 */
internal class IntimacyHeroItem(
    private val detail: FriendIntimacyDetail,
    private val me: User?,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
    // A mask of 0x10 with a skipping composer leaves the card as it is, the same rule as the other
    // rows.
    if ((changed and 0x11) == 0x10 && composer.skipping) {
        composer.skipToGroupEnd()
        return
    }
    if (isTraceInProgress()) {
        traceEventStart(1956748799, changed, -1, "ink.kuke.chat.feature.user.IntimacyScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IntimacyScreen.kt:169)")
    }
    // With no signed-in user the card still draws, using the name "我", no avatar, and id 0L.
    Hero(
        detail = detail,
        selfAvatarUrl = me?.avatarUrl,
        selfName = me?.displayName ?: "我",
        selfId = me?.id ?: 0L,
        composer = composer,
        changed = 0x0,
    )
    if (isTraceInProgress()) {
        traceEventEnd()
    }
  }
}
