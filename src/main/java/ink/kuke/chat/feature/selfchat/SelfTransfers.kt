/*
 * Lists a conversation's temporary files and quota, resolves where to download one from, and sends
 * a file in three steps: open an upload ticket, stream a PUT of the content, then complete. The
 * object holds two pieces of shared state. lastList caches the latest list() result, and expired
 * is read by TransferMeta.isExpired. For sending, the OutgoingFile's ticket, uploaded and sent
 * fields carry state between retries. That lets a retry skip steps that already succeeded or redo
 * ones whose ticket was dropped.
 */
package ink.kuke.chat.feature.selfchat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.ClientProof
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.await
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.chat.OutgoingFile
import ink.kuke.chat.feature.groupfiles.FileDownloads
import ink.kuke.chat.feature.groupfiles.FileSource
import ink.kuke.chat.feature.groupfiles.StreamingFileBody
import ink.kuke.chat.feature.groupplus.formatBytes
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.Response

/**
 * 自聊文件中转的会话内层:
 *  - list 读取该会话的文件列表 + 配额(GET .../transfers)
 *  - resolveSource 拿下载地址:优先用 link 接口给的直链,409 或没有直链时降级附件流
 *  - download 交给 FileDownloads 下载/打开;过期或已不在时给出对应文案并标记过期
 */
object SelfTransfers {

    /** 默认单文件上限 1 GiB(后端 max_file_bytes 省略时用这个)。 */
    const val DEFAULT_MAX_FILE = 1L shl 30

    /** 最近一次 list() 的结果。 */
    @Volatile
    var lastList: TransferList? = null
        private set

    /** transferId -> 已过期:列表项的过期标记。 */
    val expired = mutableStateMapOf<Long, Boolean>()

    /**
     * Because TransferMeta.isExpired checks this map first, marking an id makes every meta with
     * that id report expired, whatever its expiresAt says. Compose state readers of the map are
     * notified.
     */
    fun markExpired(transferId: Long) {
        expired[transferId] = true
    }

    /** 列出会话里的临时文件 + 配额(GET /conversations/{id}/transfers)。 */
    suspend fun list(graph: AppGraph, conversationId: Long): TransferList {
        // A null or non-object response throws IllegalStateException through error().
        val data = graph.api.get("/conversations/$conversationId/transfers") as? JsonObject
            ?: error("读不到临时文件列表")
        // A missing items array gives an empty list, and elements that are not objects or lack a
        // numeric id are dropped; e.g. [{"id":5},{"name":"a"},3] yields one item, id 5, named with
        // the default name and size 0.
        val items = (data["items"] as? JsonArray ?: emptyList<JsonElement>()).mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            TransferItem(
                id = o.longOf("id") ?: return@mapNotNull null,
                name = o.stringOf("name") ?: "文件",
                size = o.longOf("size") ?: 0L,
                contentType = o.stringOf("content_type"),
                device = o.stringOf("device"),
                expiresAt = o.stringOf("expires_at"),
                messageId = o.longOf("message_id"),
            )
        }
        // Missing numbers fall back to 1 GiB, 0 or 24 hours, and direct is true only for a JSON
        // boolean true.
        val result = TransferList(
            items = items,
            maxFileBytes = data.longOf("max_file_bytes") ?: DEFAULT_MAX_FILE,
            quotaBytes = data.longOf("quota_bytes") ?: 0L,
            usedBytes = data.longOf("used_bytes") ?: 0L,
            freeBytes = data.longOf("free_bytes") ?: 0L,
            ttlHours = (data["ttl_hours"] as? JsonPrimitive)?.intOrNull ?: 24,
            direct = data.boolOf("direct") == true,
        )
        // Each call overwrites the cache, even if the new list is empty.
        lastList = result
        return result
    }

    /**
     * 解析下载地址:link 接口给出非空 url 就直接用;409 或没有 url 时
     * 降级为附件流地址;其它错误往外抛。
     */
    suspend fun resolveSource(graph: AppGraph, conversationId: Long, transferId: Long): FileSource {
        try {
            val data = graph.api.get("/conversations/$conversationId/transfers/$transferId/link")
            val url = (data as? JsonObject)?.stringOf("url")
            // A blank or missing url falls through to the attachment stream below, just like a
            // 409.
            if (!url.isNullOrBlank()) return FileSource(url, emptyMap())
        } catch (e: ApiException) {
            // Only ApiException is caught here, so other exceptions from the link call propagate
            // unchanged.
            if (e.status != 409) throw e
        }
        // The same path is signed by ClientProof and appended to Endpoints.api, so the signature
        // matches the URL requested.
        val path = "/conversations/$conversationId/transfers/$transferId/download"
        // Later puts replace earlier keys, so device headers win any name collision; with no
        // session token no Authorization header is sent.
        val headers = buildMap {
            putAll(ClientProof.headers("GET", path))
            graph.session.token?.let { put("Authorization", "Bearer $it") }
            putAll(graph.api.device.headers())
        }
        return FileSource(Endpoints.api + path, headers)
    }

    /**
     * 下载/打开临时文件:交给共享的 [FileDownloads];
     * 失败(含过期/已不在)走自聊收口文案并把列表标成过期。
     */
    fun download(
        graph: AppGraph,
        context: Context,
        conversationId: Long,
        meta: TransferMeta,
        openAfter: Boolean,
    ) {
        // The cache key is the negated id, e.g. transfer 42 uses key -42, and the source is
        // resolved by the trailing lambda.
        FileDownloads.downloadWith(
            context,
            downloadKey(meta.id),
            meta.name,
            meta.size,
            openAfter,
            "KukeChat 临时文件",
            { error ->
                when {
                    // A 410 status or the file_expired code both mark the item before the message
                    // is returned.
                    error is ApiException && (error.status == 410 || error.code == "file_expired") -> {
                        markExpired(meta.id)
                        "文件已过期"
                    }
                    // A missing transfer is also marked expired, so the list treats it like an
                    // expired one; any other error makes the lambda return null.
                    error is ApiException && error.code == "transfer_not_found" -> {
                        markExpired(meta.id)
                        "文件已经不在了"
                    }
                    else -> null
                }
            },
        ) { resolveSource(graph, conversationId, meta.id) }
    }

    /** 与附件库同 id 的缓存互不相撞:取负号。 */
    fun downloadKey(transferId: Long): Long = -transferId
}

// 「文件传输助手」的文件发送：开上传单 → 流式 PUT 内容 → complete。

private fun JsonObject.stringOf(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * These helpers return null when the key is absent, the value is not a primitive, or its content
 * does not convert.
 */
private fun JsonObject.longOf(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
private fun JsonObject.boolOf(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/**
 * 从消息 metadata.transfer 取文件卡片信息；没有 transfer 或缺 id 时返回 null。
 * name 为空时用「文件」，size 缺省为 0。
 */
fun transferOf(message: Message): TransferMeta? {
    // A message without metadata or without a transfer object yields null rather than a card.
    val t = message.metadata?.get("transfer") as? JsonObject ?: return null
    val id = t.longOf("id") ?: return null
    val name = t.stringOf("name")?.takeIf { it.isNotBlank() } ?: "文件"
    val size = t.longOf("size") ?: 0L
    val contentType = t.stringOf("content_type")
    val expiresAt = t.stringOf("expires_at")
    // Only a JSON true counts; a missing or non-boolean value means not expired.
    val expired = t.boolOf("expired") == true
    return TransferMeta(id, name, size, contentType, expiresAt, expired)
}

/** 把开单/上传/complete 的 ApiException 转成中文提示；认不出的错误原样返回。 */
private fun friendly(e: ApiException): Exception {
    val t = e.detail as? JsonObject
    // The when yields null for unknown codes, and for file_too_large without max_file_bytes, so
    // the original exception is returned.
    val msg = when (e.code) {
        "upload_size_mismatch", "upload_incomplete" -> "文件没有完整传上去，点「重试」重新上传"
        "empty_file" -> "这是空文件，不能发送"
        "file_too_large" -> t?.longOf("max_file_bytes")?.let { "单个文件不能超过 ${formatBytes(it)}" }
        "transfer_quota_exceeded" -> {
            // The usage figures are shown only when both quota and used are numbers; otherwise the
            // shorter text is used.
            val quota = t?.longOf("quota_bytes"); val used = t?.longOf("used_bytes")
            if (quota != null && used != null)
                "临时文件空间不够了（已用 ${formatBytes(used)} / 共 ${formatBytes(quota)}），" +
                    "等之前的文件过期，或撤回之前的文件消息再发"
            else "临时文件空间不够了，等之前的文件过期，或撤回之前的文件消息再发"
        }
        "rate_limited" -> "发得太快了，歇一会儿再点「重试」"
        "upload_not_found" -> "上传单已过期，点「重试」重新上传"
        else -> if (e.status == 413 && e.code == null) "文件太大，服务器收不下" else null
    }
    // The friendly text is wrapped with the ApiException as its cause, so status and code stay
    // reachable.
    return msg?.let { Exception(it, e) } ?: e
}

/** 用 AssetFileDescriptor 取文件长度；打不开、出错或长度不大于 0 时返回 null。 */
private fun measure(context: Context, uri: Uri): Long? = runCatching {
    // An unknown length such as -1, or 0, becomes null, and runCatching turns open failures into
    // null.
    context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { n -> n > 0 } }
}.getOrNull()

/**
 * 发送一个自聊文件：按需开上传单、PUT 内容，再 complete。
 * 返回服务端回的 message JSON（没有则 null）。失败时转中文抛出，
 * 并按错误码重置 [file] 的票和上传标记，供「重试」重新走一遍。
 */
suspend fun sendSelfTransfer(
    graph: AppGraph,
    context: Context,
    conversationId: Long,
    file: OutgoingFile,
    nonce: String,
): JsonElement? {
    val picked = file.picked
    // 选择时没带大小，就在 IO 线程上测一次。
    val size = if (picked.size > 0) picked.size
        else withContext(Dispatchers.IO) { measure(context, picked.uri) }
            ?: error("读不到这个文件的大小，换个方式选择试试")
    // uploaded survives a failed complete, so a retry re-sends only the complete call instead of
    // the content.
    if (!file.uploaded) {
        // 复用已有的票；直传且 url 已过期时重新开单。
        val ticket = (file.ticket as? SelfTransferTicket)?.takeIf { !(it.direct && it.urlExpired) }
            ?: openTicket(graph, conversationId, picked.name, size, picked.mime).also { file.ticket = it }
        // Progress restarts at 0 on every attempt, because the whole content is streamed again.
        file.sent = 0
        try {
            putContent(graph, context, conversationId, ticket, picked.uri, size) { file.sent = it }
        } catch (e: ApiException) {
            // 直传失败或上传单不存在时丢掉票，重试时重新开单。
            if (ticket.direct || e.code == "upload_not_found") {
                // Relay tickets stay for other errors, so a retry PUTs again to the same ticket.
                file.ticket = null
            }
            // Errors that are not ApiException leave the ticket as it is and propagate
            // unconverted.
            throw friendly(e)
        }
        // This is set only after the PUT returns a success status.
        file.uploaded = true
    }
    // Whether the ticket was just opened or reused, it is now stored in file.ticket; it is absent
    // only if an earlier complete failure cleared it.
    val ticket = file.ticket as? SelfTransferTicket ?: error("上传单丢了，请重新发送")
    val res = try {
        graph.api.post(
            "/conversations/$conversationId/transfers/${ticket.id}/complete",
            buildJsonObject { put("client_nonce", nonce) },
        )
    } catch (e: ApiException) {
        // 按错误码回退上传状态，让重试时重新上传。
        when (e.code) {
            "upload_not_found" -> { file.ticket = null; file.uploaded = false }
            "upload_incomplete", "upload_size_mismatch" -> file.uploaded = false
            else -> Unit
        }
        throw friendly(e)
    }
    // Only a message field that is itself an object is returned; anything else gives null.
    return (res as? JsonObject)?.get("message") as? JsonObject
}

// ── 开上传单：解析 transfer id 和 upload（direct / url / headers / expires_at）───
private suspend fun openTicket(
    graph: AppGraph, conversationId: Long,
    name: String, size: Long, mime: String,
): SelfTransferTicket {
    val res = try {
        graph.api.post(
            "/conversations/$conversationId/transfers",
            buildJsonObject {
                put("name", name)
                put("size", size)
                // content_type is omitted when the picked MIME type is blank.
                if (mime.isNotBlank()) put("content_type", mime)
            },
        )
    } catch (e: ApiException) {
        throw friendly(e)
    }
    val json = res as? JsonObject ?: error("开不了上传单，稍后再试")
    // The id is taken from transfer_id, or else from transfer.id.
    val id = json.longOf("transfer_id") ?: (json["transfer"] as? JsonObject)?.longOf("id")
        ?: error("开不了上传单，稍后再试")
    val up = json["upload"] as? JsonObject ?: error("开不了上传单，稍后再试")
    // Header values that are not primitives, including JSON null, are dropped.
    val headers = (up["headers"] as? JsonObject)?.entries
        ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
        ?: emptyList()
    val direct = up.boolOf("direct") == true
    val url = up.stringOf("url") ?: error("开不了上传单，稍后再试")
    val expiresAt = parseInstant(up.stringOf("expires_at"))
    return SelfTransferTicket(id, direct, url, headers, expiresAt)
}

// ── PUT content ───────────────────
/** 流式 PUT 文件内容：直传用票里的 url；否则走 API 地址，带 ClientProof 签名和 Bearer token。
 *  body = StreamingFileBody，边传边回调进度。 */
private suspend fun putContent(
    graph: AppGraph, context: Context, conversationId: Long,
    ticket: SelfTransferTicket, uri: Uri, size: Long,
    onProgress: (sent: Long) -> Unit,
) {
    // The Content-Type is found case-insensitively among the ticket headers and given to the body;
    // the loop below skips it so it is not sent twice.
    val contentType = ticket.headers.firstOrNull { it.first.equals("Content-Type", true) }
        ?.second ?: "application/octet-stream"
    val body = StreamingFileBody(context, uri, contentType, size, onProgress)
    val req = Request.Builder()
    if (ticket.direct) {
        req.url(ticket.url)
    } else {
        // A relative upload URL is made absolute; e.g. api +
        // "/conversations/7/transfers/9/content?x=1" is signed as
        // "/conversations/7/transfers/9/content".
        val abs = Endpoints.absolute(ticket.url) ?: error("上传地址不对")
        // 签名用的 path：去掉 API 前缀和查询串；为空时用默认的 content 路径。
        val path = abs.removePrefix(Endpoints.api).substringBefore('?')
            .ifBlank { "/conversations/$conversationId/transfers/${ticket.id}/content" }
        req.url(abs)
        // Direct uploads get neither the proof headers nor the Bearer token, only the ticket's URL
        // and headers.
        ClientProof.headers("PUT", path).forEach { (k, v) -> req.header(k, v) }
        graph.session.token?.let { req.header("Authorization", "Bearer $it") }
    }
    // The ticket headers are added last, and OkHttp's header() replaces earlier values, so they
    // can override the proof or auth headers.
    ticket.headers.forEach { (k, v) ->
        if (!k.equals("Content-Type", true)) req.header(k, v)
    }
    req.put(body)
    // 大文件上传可能较久：读超时放宽到 5 分钟。
    val client = graph.api.http.newBuilder()
        .readTimeout(5, TimeUnit.MINUTES)
        .build()
    // The copied client shares the original's pool and settings apart from the read timeout, and
    // use() closes the response.
    withContext(Dispatchers.IO) {
        client.newCall(req.build()).await().use { resp ->
            if (!resp.isSuccessful) throw errorOf(resp, ticket.direct)
        }
    }
}

/** PUT 失败转中文——直传分支不读 body，中转走 body 里的 detail.code / detail.message。 */
private fun errorOf(resp: Response, direct: Boolean): ApiException {
    val status = resp.code
    // A direct upload failure gets a fixed code and message from the status alone, without reading
    // the body.
    if (direct) return ApiException(status, "direct_put_failed", "上传失败（$status），点「重试」再传一次", null)
    // Body read or JSON parse failures become null, so the status-based fallback text applies.
    val body = runCatching { resp.body?.string() }.getOrNull()
    val root = runCatching { body?.let { kcJson.parseToJsonElement(it) } }.getOrNull()
    val detail = (root as? JsonObject)?.get("detail")
    val detailCode = (detail as? JsonObject)?.get("code")?.jsonPrimitive?.contentOrNull
    // The message comes from detail.message or from a string detail; e.g. a 413 with no detail
    // gives the too-large text.
    val msg = when (detail) {
        is JsonObject -> detail["message"]?.jsonPrimitive?.contentOrNull
        is JsonPrimitive -> detail.contentOrNull
        else -> null
    } ?: if (status == 413) "文件太大，服务器收不下" else "上传失败（$status），点「重试」再传一次"
    // The detail is kept so friendly() can read fields such as max_file_bytes when this error
    // reaches sendSelfTransfer.
    return ApiException(status, detailCode, msg, detail)
}
