/*
 * Wraps a profile post as a no-argument callback that navigates to that post's detail route by its
 * id.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.PostRoute

/** 打开帖子详情 */
internal class OpenPostAction(
    private val nav: AppNav,
    private val post: ProfilePost,
) : () -> Unit {
    override fun invoke() {
        nav.go(PostRoute(post.id))
    }
}
