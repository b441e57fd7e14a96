/*
 * Click action that has the feed view model toggle the like on its bound post.
 */
package ink.kuke.chat.feature.feed

internal class ToggleLikeClick(private val vm: FeedViewModel, private val post: Post) : () -> Unit {
  override fun invoke() {
    vm.toggleLike(post)
  }
}
