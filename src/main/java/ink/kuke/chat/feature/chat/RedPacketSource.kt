/*
 * Loads red-packet details into a shared observable map and claims packets, turning each reply or
 * error code into a ClaimOutcome. load stores a snapshot only if its claim count is not below the
 * cached one. claim stores the packet from its reply directly, passes on any message, refreshes
 * conversations and calls onSettled. A voice claim reads the recording on the IO dispatcher,
 * uploads it as a form, then passes the returned url into claim. Each try block rethrows
 * cancellation, so a cancelled coroutine is never reported as a failure.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.concurrent.CancellationException

/**
 * 红包的读取与领取：拉单子详情进 [cache]，领取（普通 / 语音）并把结果翻译成 [ClaimOutcome]。
 */
class RedPacketSource(
    private val graph: AppGraph,
    val cache: SnapshotStateMap<Long, RedPacketState>,
    /** 领取流程有了结论（领到、已领过、已结束、不是给你的）时触发。 */
    private val onSettled: (Long) -> Unit = {},
    /** 领取成功时服务端随结果发回的消息。 */
    private val onMessage: (JsonElement) -> Unit = {},
) {
    /** 拉单子详情；读不到时返回异常消息（调用方决定要不要显示）。 */
    suspend fun load(id: Long): String? = try {
        val body = graph.api.get("/red-packets/$id").asObj()
        val red = body?.let(::parseRedPacket)
        // An unparsable body leaves the cache as it is and still reports no error.
        // A packet's claims only grow: an answer with fewer than the cache holds is older than it
        // (a claim's own reply, or another load, landed first).
        if (red != null && red.claimedCount >= (cache[id]?.claimedCount ?: 0)) cache[id] = red
        // A null return means the load succeeded, whether or not the cache changed.
        null
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation stops the caller instead of turning into an
        // error message.
        throw e
    } catch (e: Exception) {
        e.userMessage()
    }

    /** 语音领取：先读录音、上传，再带着录音地址和元数据去领。 */
    suspend fun claimVoice(id: Long, file: File, durationMs: Long, waveform: List<Int>): ClaimOutcome {
        val bytes = try {
            // The recording is read on the IO dispatcher so disk access stays off the caller's
            // thread.
            withContext(Dispatchers.IO) { file.readBytes() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the file can't be read, the method returns here, before any upload or claim
            // request.
            return ClaimOutcome.Failed("读不到这段录音，再录一次试试")
        }
        val url = try {
            val form = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "voice.m4a", bytes.toRequestBody("audio/mp4".toMediaType()))
                .build()
            // A reply that is not an object, or has no url, makes the method return Failed from
            // inside the try.
            graph.api.upload("/uploads/message-voice", form).asObj()?.s("url")
                ?: return ClaimOutcome.Failed("录音没有传上去，再试一次")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ClaimOutcome.Failed("录音没有传上去：" + e.userMessage())
        }
        // The server gets the uploaded url plus metadata built from the recording's duration, byte
        // size and waveform.
        val payload = buildJsonObject {
            put("voice_url", url)
            put("voice_metadata", buildJsonObject {
                put("voice", voiceInfo(durationMs, bytes.size, waveform))
                put("duration_ms", durationMs)
            })
        }
        // Routing through claim lets voice-specific error codes such as voice_mismatch be mapped
        // in one place.
        return claim(id, payload)
    }

    /**
     * 领取。[body] 为空即普通领取。
     *
     * [ClaimOutcome.Already] 代表单子自己已经领过（或是自己发的），详情已重新拉回。
     */
    suspend fun claim(id: Long, body: JsonObject? = null): ClaimOutcome =
        try {
            val reply = graph.api.post("/red-packets/$id/claim", body).asObj()
            // Unlike load, this write skips the claim-count check, so the claim reply always
            // replaces the cached packet.
            reply?.o("red_packet")?.let(::parseRedPacket)?.let { cache[id] = it }
            (reply?.get("message") as? JsonObject)?.let(onMessage)
            graph.conversations.refreshSoon()
            onSettled(id)
            // A reply without an amount still counts as claimed, as Claimed(0).
            val amount = reply?.i("amount") ?: 0
            ClaimOutcome.Claimed(amount)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // 错误码 → 文案
            when (e.code) {
                "voice_mismatch" -> {
                    // Without a detail object, heard and attemptsLeft stay null and exhausted is
                    // false. For example, attempts_left 0 gives exhausted true.
                    val detail = e.detail as? JsonObject
                    ClaimOutcome.Failed(
                        message = e.message.takeIf { it.isNotBlank() } ?: "没听清，再说一次",
                        heard = detail?.s("recognized")?.takeIf { it.isNotBlank() },
                        attemptsLeft = detail?.i("attempts_left"),
                        exhausted = detail?.i("attempts_left") == 0,
                    )
                }

                "voice_attempts_exhausted" -> ClaimOutcome.Failed("这个红包你已经试了太多次，领不了了", exhausted = true)

                "voice_too_long" -> ClaimOutcome.Failed("说得太长了，口令要在 15 秒内说完")
                "voice_unavailable" -> ClaimOutcome.Failed("语音识别暂时用不了，稍后再试")
                "voice_required" -> ClaimOutcome.Failed("这是语音红包，要按住说出口令才能领")
                "not_target" -> {
                    // The reload runs before targetName is read so the name comes from fresh
                    // details. If it fails, the name falls back to the cached one, or to the
                    // generic text when none is cached.
                    load(id)
                    onSettled(id)
                    val name = cache[id]?.targetName
                    ClaimOutcome.Failed(
                        if (name != null) "这是给 $name 的专属红包，只有 Ta 能领" else "这是给别人的专属红包，你领不了",
                    )
                }

                "chain_send_failed" -> ClaimOutcome.Failed("接龙的那句话没发出去，这次没有领到，稍后再试")

                "expired", "finished", "revoked" -> {
                    // 单子已结束：拉回详情让气泡显示终态
                    load(id)
                    // The conversation list is refreshed too, so it can reflect the ended packet.
                    graph.conversations.refreshSoon()
                    onSettled(id)
                    ClaimOutcome.Ended(e.code)
                }

                "muted" -> ClaimOutcome.Failed("你的账号正在禁言中，不能领红包")

                "muted_in_group" -> {
                    // 语音红包和接龙红包领了都要替人发言，所以文案按红包类型区分
                    val voice = cache[id]?.voice == true
                    // If the packet is not cached, voice is false and the chain-packet text is
                    // shown.
                    ClaimOutcome.Failed(
                        if (voice) "你在这个群里被禁言了。语音红包领了要替你发出这段语音，所以暂时领不了"
                        else "你在这个群里被禁言了。接龙红包领了要替你发一句话，所以暂时领不了",
                    )
                }

                "not_member" -> ClaimOutcome.Failed("你不在这个会话里，领不了这个红包")
                "own_packet", "already_claimed" -> {
                    // Own or already-claimed packets reload their details first, so the bubble
                    // shows the current state.
                    load(id)
                    onSettled(id)
                    ClaimOutcome.Already
                }

                "not_found" -> ClaimOutcome.Failed("这个红包不存在了")
                else -> ClaimOutcome.Failed(e.userMessage())
            }
        } catch (e: Exception) {
            // Any other failure, including network errors, becomes Failed with the exception's
            // user-facing message.
            ClaimOutcome.Failed(e.userMessage())
        }
}
