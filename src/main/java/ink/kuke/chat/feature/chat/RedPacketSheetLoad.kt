/*
 * Fills the red packet sheet's state by fetching the config and the shop balance concurrently. A
 * config failure becomes a user message in loadError, while the balance is applied only when the
 * shop load yields a non-null result.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Loads the red packet config while the shop balance loads in parallel. */
suspend fun CoroutineScope.loadRedPacketSheet(
    controller: ChatController, config: MutableState<RpConfig?>, loadError: MutableState<String?>,
    balance: MutableState<RpBalance?>,
) {
    // Started before the config request so both run at once; awaited only after config is handled.
    val balanceDeferred = async { loadShop(controller) }
    runCatching {
        parseConfig(asObj(controller.graph.api.get("/red-packets/config")))
    }.onSuccess { config.value = it }
        .onFailure { if (it is CancellationException) throw it; loadError.value = it.userMessage() }
    // A missing balance counts as 0 and fractions are truncated, so 12.9 becomes 12; bound and
    // stale are true only when exactly true.
    balanceDeferred.await()?.let { b -> balance.value = RpBalance(bound = b.b("bound") == true, balance = (b.d("balance") ?: 0.0).toInt(), stale = b.b("stale") == true) }
}
