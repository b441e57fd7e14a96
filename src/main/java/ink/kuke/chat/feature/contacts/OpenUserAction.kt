/*
 * A no-argument callback that opens the user page for the row's person, routing by that user's id.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

internal class OpenUserAction(
    private val nav: AppNav,
    private val row: ContactRow,
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless row is ContactRow.Person.
        nav.go(UserRoute((row as ContactRow.Person).user.id))
    }
}
