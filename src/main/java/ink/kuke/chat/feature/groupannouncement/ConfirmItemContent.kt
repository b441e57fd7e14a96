/*
 * Renders one row of the confirmation list by index, passing ConfirmRow the row, whether the
 * confirmed tab is selected, and an open-user action.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ink.kuke.chat.ui.shell.AppNav

private class ConfirmItemContent(
    private val items: List<*>,
    private val nav: AppNav,
    private val tab: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The unchecked cast throws if the list holds anything but ConfirmationItem.
        val item = items[index] as ConfirmationItem
        val confirmedTab = tab.value == "confirmed"
        // Keyed on item and nav, so a new action is built only when either changes.
        val openUser = remember(item, nav) { OpenUserAction(item, nav) }
        ConfirmRow(item, confirmedTab, openUser)
    }
}
