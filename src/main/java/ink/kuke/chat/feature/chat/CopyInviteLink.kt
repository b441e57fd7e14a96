/*
 * Requests a group invite from the server and copies the returned url to the clipboard. Toasts
 * report success, an empty result, or a thrown error.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.net.userMessage

internal class CopyInviteLink(
    private val graph: AppGraph,
    private val conversation: Conversation,
    private val context: Context,
) {
    suspend operator fun invoke() {
        runCatching {
            val data = graph.api.post("/invites/group/${conversation.id}")
            // This yields null when asObj(data) is null, so the blank check below also catches
            // that case.
            asObj(data)?.let { s(it, "url") }
        }.onSuccess { url ->
            if (!url.isNullOrBlank()) {
                copyText(context, url)
                toast(context, "邀请链接已复制")
            } else {
                toast(context, "邀请链接生成失败")
            }
        }.onFailure { toast(context, it.userMessage()) }
    }
}
