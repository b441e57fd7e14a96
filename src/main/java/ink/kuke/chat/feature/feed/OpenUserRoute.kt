/*
 * Callable that navigates to the user screen for the given user id.
 */
package ink.kuke.chat.feature.feed

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

internal class OpenUserRoute(val nav: AppNav) : (Long) -> Unit {

    override fun invoke(id: Long) {
        nav.go(UserRoute(id))
    }
}
