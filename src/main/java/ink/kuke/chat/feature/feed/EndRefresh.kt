/*
 * Clears the caller-owned refreshing flag after 600 ms; cancelling the coroutine during the delay
 * skips the reset.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// 延迟片刻后结束刷新状态
suspend fun endRefresh(refreshing: MutableState<Boolean>) {
    delay(600)
    refreshing.value = false
}
