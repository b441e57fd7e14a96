/*
 * Shows a tappable add-friend chip that is hidden when own is set or when the view model reports
 * the post author as a friend. The view model holds the request flag and sends the request, and
 * after that the chip turns muted and ignores taps.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

// 加好友入口
internal class FriendRequestLabel(
    private val own: Boolean,
    private val vm: PostViewModel,
    private val post: Post,
    private val colors: KcColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The early return draws nothing, so the hidden chip takes no space in the row.
        if (own || vm.isFriend(post.authorId)) return
        // Read once so the text, color, tap enablement and background all reflect the same state.
        val requested = vm.friendRequested
        // The modifier order matters: the end padding sits outside the tap area, and the
        // background fills the clipped shape around the inner padding.
        Text(
            text = if (requested) "已申请" else "+ 好友",
            style = KcTheme.type.caption,
            color = if (requested) colors.muted else colors.accent,
            modifier = Modifier
                .padding(end = 4.dp)
                .tap(enabled = !requested, scale = 0.94f) { vm.sendFriendRequest() }
                .clip(RoundedCornerShape(14.dp))
                .background(if (requested) colors.panelMuted else colors.accentSoft)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
