package ink.kuke.chat.feature.feed

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.PostRoute

/**
 * Navigates to the post route for the captured post's id, building the same route as
 * OpenPostAction.
 */
internal class OpenPostDetailAction(
    private val nav: AppNav,
    private val post: Post,
) : Function0<Unit> {
    override fun invoke() {
        nav.go(PostRoute(post.id))
    }
}
