package ink.kuke.chat.feature.contacts

import android.view.View
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Haptics

internal class OpenUserMenuAction(
    private val view: View,
    private val row: ContactRow,
    private val menuUserState: MutableState<User?>,
) : () -> Unit {
    override fun invoke() {
        // The tick fires first. If row is not ContactRow.Person, the cast then throws and menuUserState
        // stays unchanged.
        Haptics.tick(view)
        menuUserState.value = (row as ContactRow.Person).user
    }
}
