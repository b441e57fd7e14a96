/*
 * Posts a red packet request built from the sheet's form state and writes the outcome back into
 * that state. On success the controller receives the server's message and the parsed packet, keyed
 * by its id, and the sheet is dismissed. On failure the API error code decides which state holder
 * is set. busy is reset afterwards unless the coroutine was cancelled.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.ApiException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Sends a red packet; on success hands the returned message and packet to the controller, then closes the sheet. */
suspend fun sendRedPacket(
    controller: ChatController, kind: String, amount: Int?, count: Int?, chaining: Boolean, voicing: Boolean,
    pickedTarget: MemberLite?, greeting: MutableState<String>, chainText: MutableState<String>, voiceText: MutableState<String>,
    onDismiss: () -> Unit, cfg: RpConfig, serverMuted: MutableState<String?>, serverDaily: MutableState<Boolean>,
    config: MutableState<RpConfig?>, failure: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching {
        val body = buildJsonObject {
            put("conversation_id", controller.conversationId); put("kind", kind)
            // A null amount or count is written as JSON null, while greeting is sent only when
            // non-blank, and all text fields are trimmed.
            put("amount", amount); put("count", count); if (greeting.value.isNotBlank()) put("greeting", greeting.value.trim()); if (chaining) put("chain_text", chainText.value.trim())
            if (voicing) put("voice_text", voiceText.value.trim()); if (pickedTarget != null) put("target_user_id", pickedTarget.userId)
        }
        asObj(controller.graph.api.post("/red-packets", body))
    }.onSuccess { res -> controller.accept(res?.get("message"))
        res?.o("red_packet")?.let { rp -> parseRedPacket(rp)?.let { controller.redPackets[it.id] = it } }; onDismiss() }
    .onFailure { if (it is CancellationException) throw it
        // Errors that are not ApiException give a null code and fall through to the generic
        // failure message, as do unknown codes.
        when ((it as? ApiException)?.code) {
        "daily_limit" -> serverDaily.value = true; "disabled" -> config.value = cfg.copy(enabled = false); "muted" -> serverMuted.value = sendFailure(it)
        else -> failure.value = sendFailure(it) } }
    busy.value = false
}
