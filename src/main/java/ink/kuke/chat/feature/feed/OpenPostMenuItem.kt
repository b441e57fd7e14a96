/*
 * Menu-item action that opens the bound post by passing its id to the callback.
 */
package ink.kuke.chat.feature.feed

internal class OpenPostMenuItem(private val onOpenPost: (Long) -> Unit, private val post: Post) : () -> Unit {
  override fun invoke() {
    onOpenPost(post.id)
  }
}
