/*
 * A click callback that navigates to the profile route of one captured gift user, using that
 * user's id.
 */
package ink.kuke.chat.feature.gifts

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

internal class OpenUserProfile(
    private val nav: AppNav,
    private val user: GiftUser,
) : Function0<Unit> {
    override operator fun invoke() {
        nav.go(UserRoute(user.id))
    }
}
