/*
 * Takes the joined group's id and navigates to that group's chat.
 */
package ink.kuke.chat.feature.home

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute

internal class HomeJoinCallback(private val nav: AppNav) : (Long) -> Unit {
    override fun invoke(groupId: Long) {
        nav.go(ChatRoute(groupId))
    }
}
