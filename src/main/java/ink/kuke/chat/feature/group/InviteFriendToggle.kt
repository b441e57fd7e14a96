/*
 * Callable that toggles a user's ID in the shared selection set: it removes the ID when on is
 * true, otherwise adds it.
 */
package ink.kuke.chat.feature.group

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.User

internal class InviteFriendToggle(
    private val selected: MutableState<Set<Long>>,
    private val user: User,
    private val on: Boolean,
) : () -> Unit {
    override fun invoke() {
        selected.value = if (on) selected.value - user.id else selected.value + user.id
    }
}
