/*
 * Holds every feed screen argument and renders FeedScreenContent with them when composed, so the
 * whole screen can be handed over as one composable slot.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.Composable

internal class FeedScreenContentLambda(private val vm: FeedViewModel, private val meId: Long?, private val meName: String?, private val meAvatar: String?, private val onCompose: () -> Unit, private val onOpenPost: (Long) -> Unit, private val onShare: (Post) -> Unit, private val onDelete: (Post) -> Unit, private val onReorder: (Long, Long) -> Unit, private val onEdit: (Post) -> Unit, private val onRepost: (Post) -> Unit, private val onLikes: (Long) -> Unit, private val onReport: (Post) -> Unit, private val onMore: (Post) -> Unit) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Arguments go by position, so this order must match FeedScreenContent's parameters; several
    // callbacks share a type and would swap silently.
    FeedScreenContent(vm, meId, meName, meAvatar, onCompose, onOpenPost, onShare, onDelete, onReorder, onEdit, onRepost, onLikes, onReport, onMore)
  }
}
