package ink.kuke.chat.feature.group

import android.content.Context
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast

/**
 * Shows a failed invite-link request as a toast, worded through `userMessage`.
 */
internal suspend fun copyInviteLinkFailure(context: Context, e: Throwable) {
    // The toast shows the userMessage wording for e, not the exception itself.
    val text = userMessage(e)
    toast(context, text)
}
