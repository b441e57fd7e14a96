/*
 * Connects screen-level state to ProfileBody by passing the signed-in user's id or null. A user
 * click navigates to that user's route, and an image click stores the URL list and the tapped
 * index in the viewer state.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

@Composable
internal fun BoxScope.ProfileScreenBody(
    vm: TeamupProfileViewModel,
    profile: TeamupProfile,
    me: User?,
    nav: AppNav,
    viewer: MutableState<Pair<List<String>, Int>?>
) {
    ProfileBody(vm, profile, me?.id,
        { id: Long -> nav.go(UserRoute(id)) },
        { urls: List<String>, index: Int -> viewer.value = urls to index })
}
