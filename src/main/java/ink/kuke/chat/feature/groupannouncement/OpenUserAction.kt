/*
 * Click action that opens the user route of a confirmation row; a row without a user or id does
 * nothing.
 */
package ink.kuke.chat.feature.groupannouncement

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

internal class OpenUserAction(
    private val item: ConfirmationItem,
    private val nav: AppNav,
) : () -> Unit {
    override fun invoke() {
        item.user?.id?.let { nav.go(UserRoute(it)) }
    }
}
