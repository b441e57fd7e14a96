/*
 * Adds a contact list to a lazy list, made of letter headers and person rows. Tapping a person
 * opens that user's route. A long press puts that user into a state the caller shares, so the menu
 * appears wherever that state is read.
 */
package ink.kuke.chat.feature.contacts

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * menuUser is owned by the caller; this function only writes it and never resets it to null.
 */
internal fun LazyListScope.rowContent(
    items: List<ContactRow>,
    type: KcType,
    colors: KcColors,
    nav: AppNav,
    view: View,
    menuUser: MutableState<User?>,
) {
    // Header keys take a "header-" prefix, and person keys use the raw user id. Keys must be
    // unique, so a repeated letter or user makes Compose throw.
    items(
        items = items,
        key = { row ->
            when (row) {
                is ContactRow.Header -> "header-${row.letter}"
                is ContactRow.Person -> row.user.id
            }
        },
    ) { row ->
        when (row) {
            is ContactRow.Header -> Text(
                row.letter.toString(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
                color = colors.muted,
                style = type.group,
            )
            is ContactRow.Person -> FriendRow(
                row.user,
                { nav.go(UserRoute(row.user.id)) },
                {
                    // Long press: haptic feedback, then show the context menu for this user
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    // Assigning a new user replaces any user already shown, so only one menu
                    // target exists at a time.
                    menuUser.value = row.user
                },
            )
        }
    }
}
