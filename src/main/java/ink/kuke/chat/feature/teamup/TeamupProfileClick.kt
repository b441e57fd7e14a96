package ink.kuke.chat.feature.teamup

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.TeamupProfileRoute

// 进入资料页。
private fun TeamupProfileClick(
    nav: AppNav,
    profile: TeamupProfile,
): () -> Unit = {
    nav.go(TeamupProfileRoute(profile.id))
}
