/*
 * Handles a tap on a group by choosing between opening its chat, ignoring the tap, setting the
 * group as the one requesting to join, or joining directly.
 */
package ink.kuke.chat.feature.home

import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute

internal class HomeGroupClick(
    private val group: HomeGroup,
    private val nav: AppNav,
    private val model: HomeViewModel,
    private val requesting: MutableState<HomeGroup?>,
) : () -> Unit {
    override fun invoke() {
        // The first matching branch wins, so joined beats pending, and pending beats needsRequest.
        when {
            group.joined -> nav.go(ChatRoute(group.id))
            // A join request is already waiting for approval.
            group.joinRequestStatus == "pending" -> Unit
            group.needsRequest -> requesting.value = group
            else -> model.join(group, HomeJoinCallback(nav))
        }
    }
}
