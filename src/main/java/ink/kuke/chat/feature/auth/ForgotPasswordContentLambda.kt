package ink.kuke.chat.feature.auth

import androidx.compose.runtime.Composer

/** Re-invokes the form content with its captured arguments. */
internal class ForgotPasswordContentLambda(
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
    private val changed: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Passes the captured arguments and `changed` through unchanged, and takes only the composer
     * and flags from the caller, so each invocation renders the form with the values captured at
     * construction.
     */
    override fun invoke(
        composer: Composer,
        flags: Int,
    ): Any? =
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
            changed,
            composer,
            flags,
        )
}
