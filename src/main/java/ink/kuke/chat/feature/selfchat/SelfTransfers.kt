package ink.kuke.chat.feature.selfchat

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.ClientProof
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.feature.groupfiles.FileDownloads
import ink.kuke.chat.feature.groupfiles.FileSource
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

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

    fun markExpired(transferId: Long) {
        expired[transferId] = true
    }

    /** 列出会话里的临时文件 + 配额(GET /conversations/{id}/transfers)。 */
    suspend fun list(graph: AppGraph, conversationId: Long): TransferList {
        val data = graph.api.get("/conversations/$conversationId/transfers") as? JsonObject
            ?: error("读不到临时文件列表")
        // Non-object elements and items without an id are skipped; a missing items array gives an
        // empty list.
        val items = (data["items"] as? JsonArray ?: emptyList<JsonElement>()).mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            TransferItem(
                id = o.long("id") ?: return@mapNotNull null,
                name = o.str("name") ?: "文件",
                size = o.long("size") ?: 0L,
                contentType = o.str("content_type"),
                device = o.str("device"),
                expiresAt = o.str("expires_at"),
                messageId = o.long("message_id"),
            )
        }
        // Absent fields default to 1 GiB (1073741824 bytes) per file, zero bytes for quota, used
        // and free, and 24 hours; direct is true only when sent as true.
        val result = TransferList(
            items = items,
            maxFileBytes = data.long("max_file_bytes") ?: DEFAULT_MAX_FILE,
            quotaBytes = data.long("quota_bytes") ?: 0L,
            usedBytes = data.long("used_bytes") ?: 0L,
            freeBytes = data.long("free_bytes") ?: 0L,
            ttlHours = (data["ttl_hours"] as? JsonPrimitive)?.intOrNull ?: 24,
            direct = data.bool("direct") == true,
        )
        // A non-object body throws above, so the previous value is kept.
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
            val url = (data as? JsonObject)?.str("url")
            // A blank url counts as none and falls through to the attachment stream.
            if (!url.isNullOrBlank()) return FileSource(url, emptyMap())
        } catch (e: ApiException) {
            // Only 409 falls back; other API errors and any other exception propagate.
            if (e.status != 409) throw e
        }
        val path = "/conversations/$conversationId/transfers/$transferId/download"
        // Later puts override earlier keys, so device headers win over proof or Authorization on a
        // clash; without a token no Authorization is sent.
        val headers = buildMap {
            // The proof is made for GET on the path alone, without the Endpoints.api prefix.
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
        FileDownloads.downloadWith(
            context,
            downloadKey(meta.id),
            meta.name,
            meta.size,
            openAfter,
            "KukeChat 临时文件",
            { error ->
                when {
                    // Status 410 or code file_expired both mean expired.
                    error is ApiException && (error.status == 410 || error.code == "file_expired") -> {
                        markExpired(meta.id)
                        "文件已过期"
                    }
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
