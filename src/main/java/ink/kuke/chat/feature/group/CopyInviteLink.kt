/*
 * Requests an invite for the conversation, copies a returned non-blank url with a confirmation
 * toast, and toasts the error's user message if the request throws.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.copyText
import ink.kuke.chat.feature.chat.toast

/** Fetches the group invite link and copies it to the clipboard. */
internal class CopyInviteLink(private val graph: AppGraph, private val conversationId: Long, private val context: Context) {
    suspend operator fun invoke() {
        val result = runCatching {
            graph.api.post("/invites/group/$conversationId").asObj()?.str("url")
        }
        val url = result.getOrNull()
        // A successful reply without a usable url is dropped silently, with no toast.
        if (url != null && url.isNotBlank()) {
            copyText(context, url)
            toast(context, "邀请链接已复制，发给想邀请的人")
        }
        result.onFailure { toast(context, it.userMessage()) }
    }
}
