/*
 * Deletes the current bot through the API. On success it plays a confirm haptic and navigates
 * back; on failure it shows the error text as a toast and plays a reject haptic.
 */
package ink.kuke.chat.feature.bots

import android.view.View
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.shell.AppNav

internal class DeleteBot(
    private val api: BotApi,
    private val current: Bot,
    private val view: View,
    private val nav: AppNav,
    private val toast: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching { api.delete(current.id) }
            .onSuccess { Haptics.confirm(view); nav.back() }
            .onFailure { toast.value = it.userMessage(); Haptics.reject(view) }
    }
}
