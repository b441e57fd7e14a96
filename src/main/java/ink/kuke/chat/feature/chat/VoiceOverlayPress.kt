/*
 * Suspends until any pointer goes down on the overlay, even one another handler already consumed.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 在遮罩上等待一次按下，已被消费的按下也算；本身不消费事件。
 */
internal suspend fun AwaitPointerEventScope.awaitVoiceOverlayDown() {
    awaitFirstDown(requireUnconsumed = false)
}
