/*
 * Binds a post to the likes callback, so a click passes only its id.
 */
package ink.kuke.chat.feature.feed

internal class LikesClick(private val onLikes: (Long) -> Unit, private val post: Post) : () -> Unit {
  override fun invoke() {
    onLikes(post.id)
  }
}
