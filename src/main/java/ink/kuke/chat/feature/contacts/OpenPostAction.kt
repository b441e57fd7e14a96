/*
 * Opens the lead notification's post for a Likes entry, skipping leads without a post id.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.ui.shell.PostRoute

internal fun Entry.openPost(onOpen: (Any) -> Unit) {
    val id = (this as Entry.Likes).lead.postId ?: return
    onOpen(PostRoute(id))
}
