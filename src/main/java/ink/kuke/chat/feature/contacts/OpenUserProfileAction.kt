/*
 * Click handler that navigates to the captured user's profile route, built from that user's id.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

internal class OpenUserProfileAction(
    private val nav: AppNav,
    private val user: User,
) : () -> Unit {
    override fun invoke() {
        nav.go(UserRoute(user.id))
    }
}
