package ink.kuke.chat.feature.feed

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

/**
 * Navigates to the user route for whatever user id it is called with.
 */
internal class OpenUserAction(private val nav: AppNav) : Function1<Long, Unit> {
    override fun invoke(id: Long) {
        nav.go(UserRoute(id))
    }
}
