package ink.kuke.chat.feature.feed

import kotlinx.coroutines.delay

/**
 * Dismisses the share sheet after a short delay. Reads the [onDismiss]
 * callback from a field rather than a captured var.
 */
internal class ShareSheetDismiss(private val onDismiss: () -> Unit) {
    suspend operator fun invoke() {
        // Waits 700 ms. If the coroutine is cancelled during the wait, onDismiss never runs.
        delay(700)
        onDismiss()
    }
}
