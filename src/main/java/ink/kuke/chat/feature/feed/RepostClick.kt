/*
 * Binds a post to the repost callback, so a click passes that post on.
 */
package ink.kuke.chat.feature.feed

internal class RepostClick(private val onRepost: (Post) -> Unit, private val post: Post) : () -> Unit {
  override fun invoke() {
    onRepost(post)
  }
}
