/*
 * Flips a file's permanent flag through the API, then reports the result with a toast and calls
 * onChanged only when the request succeeds.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupPlusApi

internal class PermanentToggle(
    private val api: GroupPlusApi,
    private val conversationId: Long,
    private val file: GroupFile,
    private val context: Context,
    private val onChanged: () -> Unit
) {
    suspend operator fun invoke() {
        runCatching {
            api.setPermanent(conversationId, file.id, !file.permanent)
        }.onSuccess {
            // The text is picked from the value of file.permanent before the call. When it was
            // true, the message announces the switch to a time-limited file, which is the new
            // state.
            toast(context, if (file.permanent) "已转为限时文件" else "已转为永久文件")
            onChanged()
        }.onFailure { e -> toast(context, e.userMessage()) }
    }
}
