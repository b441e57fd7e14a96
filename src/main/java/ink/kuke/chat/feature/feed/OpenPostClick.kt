/*
 * Binds a post to the open callback, so a click passes only its id.
 */
package ink.kuke.chat.feature.feed

internal class OpenPostClick(private val onOpenPost: (Long) -> Unit, private val post: Post) : () -> Unit {
  override fun invoke() {
    onOpenPost(post.id)
  }
}
