/*
 * Binds a post to the edit callback, so a click passes that post on.
 */
package ink.kuke.chat.feature.feed

internal class EditPostClick(private val onEdit: (Post) -> Unit, private val post: Post) : () -> Unit {
  override fun invoke() {
    onEdit(post)
  }
}
