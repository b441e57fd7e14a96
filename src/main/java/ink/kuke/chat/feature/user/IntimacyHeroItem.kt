/*
 * A lazy-list item that draws the hero card for the intimacy detail, together with the current
 * user's details.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ink.kuke.chat.core.model.User

/** 头部英雄卡。 */
internal class IntimacyHeroItem(
    private val detail: FriendIntimacyDetail,
    private val me: User?,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(lazyItemScope: LazyItemScope) {
    // With no user, the card gets a null avatar URL, the name 我 and id 0.
    Hero(
        detail = detail,
        selfAvatarUrl = me?.avatarUrl,
        selfName = me?.displayName ?: "我",
        selfId = me?.id ?: 0L,
    )
  }
}
