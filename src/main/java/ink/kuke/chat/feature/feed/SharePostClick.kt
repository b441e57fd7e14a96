/*
 * Binds a post to the share callback, so a click passes that post on.
 */
package ink.kuke.chat.feature.feed

internal class SharePostClick(private val onShare: (Post) -> Unit, private val post: Post) : () -> Unit {
  override fun invoke() {
    onShare(post)
  }
}
