package ink.kuke.chat.feature.chat

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

internal class PendingExpiryScheduler(
    private val next: Instant,
    private val controller: ChatController,
) {
    suspend fun run() {
        val now = Instant.now()
        // Wait until the next expiry has passed, with a small margin.
        val wait = Duration.between(now, next).toMillis().coerceAtLeast(0L) + 500
        // E.g. next 2 s away waits 2500 ms; an instant already past waits 500 ms.
        delay(wait)
        controller.schedulePendingExpiry()
    }
}
