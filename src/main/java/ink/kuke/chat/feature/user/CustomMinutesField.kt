/*
 * Holds the custom mute duration as text in shared state, which the confirm button later parses
 * into minutes.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.feature.contacts.KcTextField

@Composable
internal fun CustomMinutesField(customMinutes: MutableState<String>) {
    val value = customMinutes.value
    // Only digits, at most six of them
    val onValueChange = remember {
        { input: String -> if (input.all { it.isDigit() } && input.length <= 6) customMinutes.value = input }
    }
    // Rejected edits, such as "12a", leave the state unchanged; an empty string passes the check,
    // so the field can be cleared.
    KcTextField(value = value, onValueChange = onValueChange, placeholder = "分钟数（例如 30）", singleLine = false)
}
