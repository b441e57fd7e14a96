/*
 * Navigates to the post route for the captured post's id each time it is invoked.
 */
package ink.kuke.chat.feature.feed

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.PostRoute

internal class OpenPostAction(
    private val nav: AppNav,
    private val post: Post,
) : Function0<Unit> {
    override fun invoke() {
        nav.go(PostRoute(post.id))
    }
}
