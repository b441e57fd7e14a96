package ink.kuke.chat.feature.feed

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.PostLikesRoute

/**
 * Navigates to the likes route for the captured post's id whenever invoked.
 */
internal class OpenPostLikesAction(
    private val nav: AppNav,
    private val post: Post,
) : Function0<Unit> {
    override fun invoke() {
        nav.go(PostLikesRoute(post.id))
    }
}
