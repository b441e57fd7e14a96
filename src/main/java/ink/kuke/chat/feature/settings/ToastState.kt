/*
 * Holds one transient message as Compose state, so UI reading it recomposes; if the caller's scope
 * is cancelled before the delay ends, the message stays.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 轻量 toast 状态。
 *
 * - [show] 每次递增 token:快速连续触发时只留最后一条,旧的定时器到点也不会
 *   误清掉新消息。
 * - 2200ms 后自动消失。
 */
class ToastState {
    var message by mutableStateOf<String?>(null)
        private set
    private var token = 0

    fun show(text: String, scope: CoroutineScope) {
        message = text
        // Example: show A sets token 1, show B soon after sets 2, so A's timer finds 1 ≠ 2 and
        // skips clearing.
        val mine = ++token
        scope.launch {
            delay(2200)
            if (mine == token) message = null
        }
    }
}
