package ink.kuke.chat.feature.level

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

/** Extracted onClick lambda for a leaderboard row. */
internal class BoardItemOpenUser(private val item: BoardItem, private val nav: AppNav) : () -> Unit {
    override fun invoke() {
        // A row with no user does nothing when clicked.
        item.user?.let { nav.go(UserRoute(it.id)) }
    }
}
