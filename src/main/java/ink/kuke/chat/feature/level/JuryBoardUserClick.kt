/*
 * A click handler that navigates to UserRoute for the user's id. When the user is null, a click
 * does nothing.
 */
package ink.kuke.chat.feature.level

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

class JuryBoardUserClick(
    private val user: User?,
    private val nav: AppNav,
) : () -> Unit {
    override fun invoke() {
        user?.let { nav.go(UserRoute(it.id)) }
    }
}
