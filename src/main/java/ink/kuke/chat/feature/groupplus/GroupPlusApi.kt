package ink.kuke.chat.feature.groupplus

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.ClientProof
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.await
import ink.kuke.chat.core.net.kcJson
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Headers
import okhttp3.Request
import kotlin.io.use

class GroupPlusApi(private val graph: AppGraph) {

    /**
     * A getter rather than a stored field, so each call reads graph.api afresh and picks up a
     * replaced Api instance.
     */
    private val api: Api get() = graph.api

    // ---- Plus 开通 -------------------------------------------------

    suspend fun plans(): PlusPlans =
        kcJson.decodeFromJsonElement(PlusPlans.serializer(), api.get("/group-plus/plans"))

    suspend fun info(cid: Long): PlusInfo =
        kcJson.decodeFromJsonElement(PlusInfo.serializer(), api.get("/conversations/$cid/plus"))

    suspend fun quote(cid: Long, tier: String, period: String): PlusQuote =
        kcJson.decodeFromJsonElement(
            PlusQuote.serializer(),
            api.post("/conversations/$cid/plus/quote", buildJsonObject {
                // Tier and period are sent verbatim; this method does no validation of them.
                put("tier", tier); put("period", period)
            }),
        )

    /** 刷新余额，失败时忽略。 */
    suspend fun refreshBalance() {
        runCatching { api.post("/shop/balance/refresh") }
    }

    /**
     * 购买 Plus。confirmForfeit 为 true 时附带 confirm_forfeit，expectedPrice 随请求发送；
     * 响应中没有可解析的 plus 时再调用 info 获取。
     */
    suspend fun purchase(
        cid: Long, tier: String, period: String, confirmForfeit: Boolean, expectedPrice: Long,
    ): PurchaseResult {
        val body = buildJsonObject {
            put("tier", tier); put("period", period)
            // When false, the confirm_forfeit key is omitted entirely rather than sent as false.
            if (confirmForfeit) put("confirm_forfeit", true)
            put("expected_price", expectedPrice)
        }
        // If the response is not a JSON object, root is null, so plus falls back to info and
        // balance becomes null.
        val root = api.post("/conversations/$cid/plus/purchase", body).obj()
        val plus = root?.get("plus")?.let {
            runCatching { kcJson.decodeFromJsonElement(PlusInfo.serializer(), it) }.getOrNull()
        } ?: info(cid)
        // Balance is read from a nested object, e.g. {"balance":{"balance":120}} gives 120. A bare
        // number under "balance" yields null because obj() rejects it.
        val balance = root?.get("balance")?.obj()?.long("balance")
        return PurchaseResult(plus, balance)
    }

    suspend fun records(cid: Long, limit: Int = 20, offset: Int = 0): PlusRecordsPage {
        val root = api.get("/conversations/$cid/plus/records?limit=$limit&offset=$offset").obj()
        val items = (root?.get("items") as? JsonArray)?.mapNotNull {
            runCatching { kcJson.decodeFromJsonElement(PlusRecord.serializer(), it) }.getOrNull()
        } ?: emptyList()
        // Without a server total, the count is inferred from this page, e.g. offset 40 with 15
        // items gives 55.
        val total = root?.long("total") ?: (offset + items.size).toLong()
        return PlusRecordsPage(items, total.toInt())
    }

    // ---- 群文件 ----------------------------------------------------

    suspend fun files(
        cid: Long,
        q: String = "",
        limit: Int = 30,
        offset: Int = 0,
        folderId: Long? = null,
    ): FilesPage {
        // 有搜索词时只带 q，不带 folder_id
        val query = buildString {
            append("limit=$limit&offset=$offset")
            // The query is trimmed and URL-encoded. A whitespace-only query counts as no search,
            // and then folder_id is sent only when folderId is non-null.
            if (q.isNotBlank()) append("&q=${URLEncoder.encode(q.trim(), "UTF-8")}")
            else if (folderId != null) append("&folder_id=$folderId")
        }
        val root = api.get("/conversations/$cid/files?$query").obj()
        val items = (root?.get("items") as? JsonArray)?.mapNotNull {
            runCatching { kcJson.decodeFromJsonElement(GroupFile.serializer(), it) }.getOrNull()
        } ?: emptyList()
        val quota = root?.get("quota")?.let {
            runCatching { kcJson.decodeFromJsonElement(FileQuota.serializer(), it) }.getOrNull()
        } ?: FileQuota()
        val folders = (root?.get("folders") as? JsonArray)?.mapNotNull {
            runCatching { kcJson.decodeFromJsonElement(GroupFileFolder.serializer(), it) }.getOrNull()
        } ?: emptyList()
        // Null when the response carries no folder object or it fails to decode.
        val folder = root?.get("folder")?.obj()?.let {
            runCatching { kcJson.decodeFromJsonElement(GroupFileFolder.serializer(), it) }.getOrNull()
        }
        // Unlike records, this fallback ignores offset and counts only this page's items.
        val total = root?.long("total") ?: items.size.toLong()
        return FilesPage(
            items = items, total = total.toInt(), quota = quota,
            folders = folders, folder = folder,
            search = root?.bool("search") ?: false,
            canManageFolders = root?.bool("can_manage_folders") ?: false,
            canTidyFolders = root?.bool("can_tidy_folders") ?: false,
            folderLimit = root?.long("folder_limit")?.toInt() ?: 50,
        )
    }

    /** 根目录及前 20 个非空文件夹各取前 100 个文件，依次拼成一个列表；某个文件夹请求失败时跳过。 */
    suspend fun filesForCards(cid: Long): List<GroupFile> {
        // Only the first 100 root files are taken; later pages are not fetched.
        val first = files(cid, limit = 100)
        val extra = mutableListOf<GroupFile>()
        // Folders come from the root response only. With the 20 cap, this makes at most 21
        // requests in total.
        for (f in first.folders.filter { it.fileCount > 0 }.take(20)) {
            // CancellationException is rethrown so cancelling the coroutine stops the loop instead
            // of being treated as a skipped folder.
            runCatching { extra += files(cid, limit = 100, folderId = f.id).items }
                .onFailure { if (it is CancellationException) throw it }
        }
        return first.items + extra
    }

    suspend fun usage(cid: Long): FileQuota =
        kcJson.decodeFromJsonElement(
            FileQuota.serializer(), api.get("/conversations/$cid/files/usage"),
        )

    // ---- 文件夹 ----------------------------------------------------

    suspend fun createFolder(cid: Long, name: String): GroupFileFolder =
        kcJson.decodeFromJsonElement(
            GroupFileFolder.serializer(),
            api.post("/conversations/$cid/files/folders",
                buildJsonObject { put("name", name) }),
        )

    suspend fun renameFolder(cid: Long, folderId: Long, name: String): GroupFileFolder =
        kcJson.decodeFromJsonElement(
            GroupFileFolder.serializer(),
            api.patch("/conversations/$cid/files/folders/$folderId",
                buildJsonObject { put("name", name) }),
        )

    suspend fun deleteFolder(cid: Long, folderId: Long): Int {
        val root = api.delete("/conversations/$cid/files/folders/$folderId").obj()
        // The count of files moved back to the root, or 0 when the field is absent.
        return root?.long("moved_to_root")?.toInt() ?: 0
    }

    /** folderId 为 null 时 folder_id 传 JSON null。 */
    suspend fun moveFiles(cid: Long, fileIds: List<Long>, folderId: Long?): Int {
        val body = buildJsonObject {
            put("file_ids", JsonArray(fileIds.map { JsonPrimitive(it) }))
            if (folderId == null) put("folder_id", JsonNull) else put("folder_id", folderId)
        }
        val root = api.post("/conversations/$cid/files/move", body).obj()
        // Without a "moved" field, all requested ids are assumed moved.
        return root?.long("moved")?.toInt() ?: fileIds.size
    }

    suspend fun setPermanent(cid: Long, fileId: Long, permanent: Boolean): GroupFile =
        kcJson.decodeFromJsonElement(
            GroupFile.serializer(),
            api.patch("/conversations/$cid/files/$fileId",
                buildJsonObject { put("permanent", permanent) }),
        )

    suspend fun deleteFile(cid: Long, fileId: Long) {
        api.delete("/conversations/$cid/files/$fileId")
    }

    /**
     * The hour count goes into the conversation settings PATCH unchanged.
     */
    suspend fun setDefaultTtl(cid: Long, hours: Int) {
        api.patch("/conversations/$cid/settings",
            buildJsonObject { put("file_default_ttl_hours", hours) })
    }

    // ---- 置顶消息 --------------------------------------------------
    /**
     * 置顶列表。total/hasMore 取自 X-Total-Count / X-Has-More 响应头，
     * 缺失时按 items 数量推断。
     */
    suspend fun featured(cid: Long, limit: Int = 30, offset: Int = 0): FeaturedPage {
        val (bodyElem, headers) = getWithHeaders(
            "/conversations/$cid/featured-messages?limit=$limit&offset=$offset"
        )
        // Entries rejected by parseFeatured are silently left out.
        val items = (bodyElem as? JsonArray)?.mapNotNull { parseFeatured(it) } ?: emptyList()
        // Fallback counts this page plus the offset, e.g. offset 30 with 12 items gives 42.
        val total = headers["X-Total-Count"]?.toIntOrNull() ?: (items.size + offset)
        // Any header value other than "true" means false. Without the header, a full page (30
        // items at limit 30) is assumed to have more, which can lead to one extra, empty request.
        val hasMore = headers["X-Has-More"]?.equals("true", ignoreCase = true)
            ?: (items.size >= limit)
        return FeaturedPage(items, total, hasMore)
    }

    suspend fun removeFeatured(cid: Long, featuredId: Long) {
        api.delete("/conversations/$cid/featured-messages/$featuredId")
    }

    // ---- 置顶待办 --------------------------------------------------

    suspend fun todo(cid: Long): GroupTodo? {
        val root = api.get("/conversations/$cid/todo").obj()
        return GroupTodo.parse(root?.get("todo")?.obj())
    }

    suspend fun setTodo(cid: Long, messageId: Long): GroupTodo? {
        val root = api.put("/conversations/$cid/todo",
            buildJsonObject { put("message_id", messageId) }).obj()
        return GroupTodo.parse(root?.get("todo")?.obj())
    }

    suspend fun clearTodo(cid: Long) {
        api.delete("/conversations/$cid/todo")
    }

    /**
     * GET 请求，连同响应头一起返回 Pair<body JsonElement, Headers>。
     * 带 ClientProof 头与 Bearer token，请求失败抛 ApiException。
     */
    private suspend fun getWithHeaders(path: String): Pair<JsonElement, Headers> =
        withContext(Dispatchers.IO) {
            // The same path string, including its query, is passed to ClientProof, so the proof
            // covers the exact URL requested.
            val rb = Request.Builder().url(Endpoints.api + path).get()
            for ((k, v) in ClientProof.headers("GET", path)) rb.header(k, v)
            // The Authorization header is added only when the session holds a token.
            graph.session.token?.let { rb.header("Authorization", "Bearer $it") }
            val resp = api.http.newCall(rb.build()).await()
            // use closes the response body once it is read, on both the success and error paths.
            resp.use { r ->
                val text = r.body?.string() ?: ""
                // A blank body becomes an empty object. Non-JSON text is wrapped as a primitive,
                // so error handling still sees the raw text.
                val element: JsonElement = if (text.isBlank()) JsonObject(emptyMap())
                else runCatching { kcJson.parseToJsonElement(text) }
                    .getOrElse { JsonPrimitive(text) }
                if (!r.isSuccessful) {
                    val detail = (element as? JsonObject)?.get("detail")
                    val code = detail?.obj()?.str("code")
                    // The detail may be an object with code and message, or a plain string.
                    // Otherwise the message falls back to one containing the HTTP status.
                    val msg = when (detail) {
                        is JsonObject -> detail.str("message")
                        is JsonPrimitive -> detail.contentOrNull
                        else -> null
                    } ?: "请求失败（${r.code}）"
                    throw ApiException(r.code, code, msg, detail)
                }
                // The body and headers are returned only for successful responses.
                element to r.headers
            }
        }

    private fun parseFeatured(o: JsonElement): FeaturedItem? {
        // Each early null drops the entry: not an object, no message, a message that fails to
        // decode, or no id.
        val obj = o.obj() ?: return null
        val msgObj = obj["message"] ?: return null
        val message = runCatching { kcJson.decodeFromJsonElement(Message.serializer(), msgObj) }
            .getOrNull() ?: return null
        return FeaturedItem(
            id = obj.long("id") ?: return null,
            messageId = obj.long("message_id"),
            message = message,
            messageExists = (obj["message_exists"] as? JsonPrimitive)?.contentOrNull != "false",
            recalled = (obj["recalled"] as? JsonPrimitive)?.contentOrNull == "true",
            snapshotMissing = (obj["snapshot_missing"] as? JsonPrimitive)?.contentOrNull == "true",
            createdAt = obj.str("created_at") ?: "",
            setByName = obj["set_by"]?.obj()?.let {
                // The setter's name prefers display_name, then nickname, then username. It is null
                // when set_by is absent.
                it.str("display_name") ?: it.str("nickname") ?: it.str("username")
            },
        )
    }

    /**
     * balance is null when the purchase response carried no nested balance.
     */
    class PurchaseResult(val plus: PlusInfo, val balance: Long?)
}

// ---- 本包的 JSON / 错误小工具 ----------------------------------

internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject

/**
 * Null when the key is missing, is an object or array, or is JSON null.
 */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Also null when the value is a primitive whose content does not parse as a Long, e.g. "abc".
 */
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/**
 * Also null when the content is not a boolean literal, e.g. "yes".
 */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** 接口错误码；不是 [ApiException] 时为 null。 */
fun Throwable.getApiCode(): String? = (this as? ApiException)?.code

/** 错误 detail 里的整数字段；detail 不是对象或字段缺失时为 null。 */
fun ApiException.detailLong(key: String): Long? = (detail as? JsonObject)?.long(key)
