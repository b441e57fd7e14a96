/*
 * Click action that has the feed view model toggle the pin on its bound post.
 */
package ink.kuke.chat.feature.feed

internal class TogglePinClick(private val vm: FeedViewModel, private val post: Post) : () -> Unit {
  override fun invoke() {
    vm.togglePin(post)
  }
}
