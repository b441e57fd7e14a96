/*
 * Renders the new-password input, reading and writing a shared MutableState so each keystroke
 * updates the caller's value directly.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ink.kuke.chat.ui.icons.KcIcons

/** Local composable. */
private class PasswordField(private val newPassword: MutableState<String>) {
    @Composable
    fun Content() {
        // The helper text and error flag apply only when the length is 1 to 5, so an empty field
        // shows no error: "abc" (3) is flagged, while "" and "abcdef" (6) are not.
        AuthField(
            label = "新密码",
            value = newPassword.value,
            onValueChange = { newPassword.value = it },
            placeholder = "至少 6 位",
            leadingIcon = KcIcons.lock,
            isPassword = true,
            isLast = true,
            helper = newPassword.value.takeIf { it.length in 1..5 }?.let { "密码至少 6 位" },
            isError = newPassword.value.length in 1..5,
        )
    }
}
