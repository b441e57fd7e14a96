package ink.kuke.chat.feature.auth

import androidx.compose.runtime.Composable

/** Re-invokes the form content with its captured arguments. */
internal class ForgotPasswordForm(
    private val username: String,
    private val onUsernameChange: (String) -> Unit,
    private val code: String,
    private val onCodeChange: (String) -> Unit,
    private val password: String,
    private val onPasswordChange: (String) -> Unit,
    private val enabled: Boolean,
    private val title: String,
    private val buttonText: String,
    private val onSubmit: () -> Unit,
) : @Composable () -> Unit {
    /**
     * Passes the captured arguments through unchanged, so each invocation renders the form with
     * the values captured at construction.
     */
    @Composable
    override fun invoke() =
        ForgotPasswordContent(
            username,
            onUsernameChange,
            code,
            onCodeChange,
            password,
            onPasswordChange,
            enabled,
            title,
            buttonText,
            onSubmit,
        )
}
