/*
 * Holds the navigator and a friend so a click handler can call nav.go with an IntimacyRoute built
 * from the friend's id.
 */
package ink.kuke.chat.feature.level

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.IntimacyRoute

/** Navigates to the intimacy route of [friend]. */
internal class IntimacyOpenAction(
    private val nav: AppNav,
    private val friend: User,
) : () -> Unit {
    override fun invoke() {
        nav.go(IntimacyRoute(friend.id))
    }
}
