/*
 * After an optional delay, fetches this conversation's pending red packets, replaces the
 * controller's list with the parsed entries, then reschedules expiry. Cancellation is always
 * rethrown. A 404 or 422 API error marks pending as unsupported, and other failures are ignored.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.net.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class PendingRedPacketRefresh(
    private val delayMs: Long,
    private val controller: ChatController,
) {
    suspend fun run() {
        if (delayMs > 0) delay(delayMs)
        // A failed request returns early, so the current list stays untouched unless the status is
        // 404 or 422.
        val resp = try {
            controller.graph.api.get("/red-packets/pending?conversation_id=" + controller.conversationId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (ae: ApiException) {
            handleFailure(ae)
            return
        } catch (_: Exception) {
            return
        }
        try {
            // A response that is not an object or has no items array gives an empty list, which
            // clears what is shown.
            val items = resp.asObj()?.a("items") ?: emptyList()
            val parsed = items.mapNotNull { parsePendingRedPacket(it.asObj() ?: return@mapNotNull null) }
            // Clearing before adding makes this a full replacement, and entries that are not
            // objects or fail to parse are dropped.
            controller.pendingRedPackets.clear()
            controller.pendingRedPackets.addAll(parsed)
            controller.schedulePendingExpiry()
        } catch (ce: CancellationException) {
            throw ce
        } catch (ae: ApiException) {
            handleFailure(ae)
        } catch (_: Exception) {
        }
    }

    // The server does not offer the pending endpoint: stop asking and drop what is shown.
    private fun handleFailure(ae: ApiException) {
        if (ae.status == 404 || ae.status == 422) {
            controller.pendingSupported = false
            controller.pendingRedPackets.clear()
        }
    }
}
