/*
 * Renders the red packet load error as a retryable danger message in a lazy list.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// 逻辑：error item whose retry action bumps the attempt counter.
private class RedPacketEmptyItem(
    private val error: MutableState<String?>,
    private val attempt: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Retry loads nothing itself; it only increments the shared attempt counter.
        StateText("红包记录没有加载出来：${error.value}", danger = true, onRetry = { attempt.intValue += 1 })
    }

}
