package ink.kuke.chat.feature.contacts

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

internal class OpenUserAction(
    private val nav: AppNav,
    private val row: Row2,
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless row is Row2.Person.
        nav.go(UserRoute((row as Row2.Person).user.id))
    }
}
