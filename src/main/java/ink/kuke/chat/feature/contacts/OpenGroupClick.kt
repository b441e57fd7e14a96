/*
 * Click handler that opens the group's chat and, unlike JoinGroupClick, does not check membership.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute

class OpenGroupClick(
        private val nav: AppNav,
        private val group: GroupInfo
) : () -> Unit {
override fun invoke() {
    nav.go(ChatRoute(group.id))
}
}
