// Stand-in for the KukeChat API host: self-chat file transfers ("my computer": open an upload,
// PUT the bytes through the API, complete into a file message, list with the quota, download).
package ink.kuke.chat.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class Transfer(val id: Long, val convId: Long, val name: String, val size: Long, val type: String?, val device: String?) {
    var bytes: ByteArray? = null
    var messageId: Long? = null
    var expiresAt: Instant? = null
}

class SelfChat {
    val transfers = LinkedHashMap<Long, Transfer>()

    fun json(t: Transfer): JsonObject = buildJsonObject {
        put("id", t.id)
        put("name", t.name)
        put("size", t.size)
        put("content_type", t.type)
        put("device", t.device)
        put("expires_at", t.expiresAt?.toString())
        put("message_id", t.messageId)
        put("expired", t.expiresAt?.isAfter(Instant.now()) == false)
    }

    fun live(convId: Long) = transfers.values.filter { it.convId == convId && it.expiresAt?.isAfter(Instant.now()) != false }

    companion object {
        const val MAX_FILE = 1L shl 30
        const val QUOTA = 2L shl 30
        const val TTL_HOURS = 24L
    }
}

val StubServer.selfChat: SelfChat get() = area { SelfChat() }

fun StubServer.installSelfChat() {
    fun Call.conv(): Conv = server.conversations.of(longParam("id"), me).also {
        if (it.type != "self") throw HttpError(409, "not_self", "只能在「我的电脑」里传文件")
    }
    fun Call.transfer(conv: Conv): Transfer =
        server.selfChat.transfers[longParam("tid")]?.takeIf { it.convId == conv.id } ?: throw HttpError(404, "transfer_not_found", "文件已经不在了")

    handle("GET", "/conversations/{id}/transfers") {
        val conv = conv()
        val live = server.selfChat.live(conv.id)
        val used = live.sumOf { it.size }
        buildJsonObject {
            put("items", JsonArray(live.filter { it.messageId != null }.reversed().map { server.selfChat.json(it) }))
            put("max_file_bytes", SelfChat.MAX_FILE)
            put("quota_bytes", SelfChat.QUOTA)
            put("used_bytes", used)
            put("free_bytes", SelfChat.QUOTA - used)
            put("ttl_hours", SelfChat.TTL_HOURS)
            put("direct", false)
        }
    }
    handle("POST", "/conversations/{id}/transfers") {
        val conv = conv()
        val size = (body["size"] as? JsonPrimitive)?.longOrNull ?: 0L
        val used = server.selfChat.live(conv.id).sumOf { it.size }
        when {
            size <= 0 -> throw HttpError(422, "empty_file", "这是空文件，不能发送")
            size > SelfChat.MAX_FILE -> throw HttpError(413, "file_too_large", "文件太大", buildJsonObject { put("max_file_bytes", SelfChat.MAX_FILE) })
            used + size > SelfChat.QUOTA -> throw HttpError(413, "transfer_quota_exceeded", "临时文件空间不够了", buildJsonObject {
                put("quota_bytes", SelfChat.QUOTA); put("used_bytes", used)
            })
        }
        val t = Transfer(server.nextId(), conv.id, str("name") ?: "文件", size, str("content_type"), header("X-Kuke-Platform"))
        server.selfChat.transfers[t.id] = t
        buildJsonObject {
            put("transfer_id", t.id)
            put("upload", buildJsonObject {
                put("direct", false)
                put("url", "${StubServer.API}/conversations/${conv.id}/transfers/${t.id}/content")
                put("headers", buildJsonObject { put("Content-Type", t.type ?: "application/octet-stream") })
            })
        }
    }
    handle("PUT", "/conversations/{id}/transfers/{tid}/content") {
        val t = transfer(conv())
        val bytes = request.body.clone().readByteArray()
        if (bytes.size.toLong() != t.size) throw HttpError(409, "upload_size_mismatch", "文件大小和上传单不一致")
        t.bytes = bytes
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/conversations/{id}/transfers/{tid}/complete") {
        val conv = conv()
        val t = server.selfChat.transfers[longParam("tid")]?.takeIf { it.convId == conv.id } ?: throw HttpError(404, "upload_not_found", "上传单已过期")
        if (t.bytes == null) throw HttpError(409, "upload_incomplete", "文件没有完整传上去")
        val message = t.messageId?.let { id -> conv.messages.first { it.id == id } } ?: run {
            t.expiresAt = Instant.now().plus(SelfChat.TTL_HOURS, ChronoUnit.HOURS)
            server.conversations.post(conv, me, "file", t.name, buildJsonObject { put("transfer", server.selfChat.json(t)) }, str("client_nonce"))
                .also { t.messageId = it.id }
        }
        buildJsonObject { put("message", server.conversations.messageJson(message, me.id)) }
    }
    handle("GET", "/conversations/{id}/transfers/{tid}/link") {
        transfer(conv())
        throw HttpError(409, "link_unavailable", "没有直链，请走附件流")
    }
    handle("GET", "/conversations/{id}/transfers/{tid}/download") {
        val t = transfer(conv())
        if (t.expiresAt?.isAfter(Instant.now()) != true) throw HttpError(410, "file_expired", "文件已过期")
        fileBody(t.bytes!!, t.type)
    }
}
