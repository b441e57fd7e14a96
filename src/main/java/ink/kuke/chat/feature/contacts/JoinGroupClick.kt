/*
 * Click handler for a group row that opens the chat only when joined; otherwise the click does
 * nothing.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute

class JoinGroupClick(
        private val joined: Boolean,
        private val nav: AppNav,
        private val group: GroupInfo
) : () -> Unit {
override fun invoke() {
    if (joined) nav.go(ChatRoute(group.id))
}
}
