/*
 * A reusable no-argument callback that navigates to the detail route for the captured profile's
 * id.
 */
package ink.kuke.chat.feature.teamup

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.TeamupProfileRoute

// 打开组队名片详情页。
internal class TeamupProfileClick(
    val nav: AppNav,
    val profile: TeamupProfile,
) : Function0<Unit> {
    override fun invoke() {
        nav.go(TeamupProfileRoute(profile.id))
    }
}
