/*
 * Asks the API for a direct chat with the bot's account id, then opens the returned chat route or
 * shows the error as a toast.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute

/** 打开与 Bot 账号的单聊会话 */
internal class OpenDirectChat(
    private val api: BotApi,
    private val current: Bot,
    private val nav: AppNav,
    private val toast: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching { api.directChat(current.accountId) }
            .onSuccess { nav.go(ChatRoute(it)) }
            .onFailure { toast.value = it.userMessage() }
        // Runs after either outcome, so a failed request also clears the busy flag.
        busy.value = false
    }
}
