/*
 * Binds a post to the delete callback, so a click passes that post on.
 */
package ink.kuke.chat.feature.feed

internal class DeletePostClick(private val onDelete: (Post) -> Unit, private val post: Post) : () -> Unit {
  override fun invoke() {
    onDelete(post)
  }
}
