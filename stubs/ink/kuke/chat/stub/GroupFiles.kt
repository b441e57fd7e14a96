// Stand-in for the KukeChat API host: group files (list with the tier's quota, multipart upload, the
// direct upload URL then complete, download, folders, move, permanent, delete).
package ink.kuke.chat.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class StoredFile(val id: Long, val convId: Long, val name: String, val type: String?, val bytes: ByteArray, val uploaderId: Long, val createdAt: Instant) {
    var permanent = false
    var temporary = false
    var folderId: Long? = null
    var messageId: Long? = null
    var expiresAt: Instant? = null
    val expired get() = expiresAt?.isAfter(Instant.now()) == false
}

/** A direct upload waiting for its bytes and then for complete. */
class PendingUpload(val convId: Long, val userId: Long, val name: String, val size: Long, val type: String?, val permanent: Boolean) {
    var bytes: ByteArray? = null
}

class GroupFiles(private val server: StubServer) {
    val files = LinkedHashMap<Long, StoredFile>()
    val folders = LinkedHashMap<Long, Pair<Long, String>>()
    val uploads = HashMap<String, PendingUpload>()
    /** Whether the host has object storage behind its upload URLs; without it, files go by multipart only. */
    var directUploads = true

    fun of(conv: Conv) = files.values.filter { it.convId == conv.id }

    fun json(f: StoredFile): JsonObject = buildJsonObject {
        put("id", f.id)
        put("conversation_id", f.convId)
        put("name", f.name)
        put("size", f.bytes.size)
        put("content_type", f.type)
        put("uploader_id", f.uploaderId)
        server.accounts.byId[f.uploaderId]?.let { put("uploader", it.json()) }
        put("created_at", f.createdAt.toString())
        put("expires_at", f.expiresAt?.toString())
        put("permanent", f.permanent)
        put("expired", f.expired)
        put("temporary", f.temporary)
        put("message_id", f.messageId)
        put("folder_id", f.folderId)
        put("folder_name", f.folderId?.let { folders[it]?.second })
    }

    fun folderJson(id: Long): JsonObject = buildJsonObject {
        put("id", id)
        put("name", folders.getValue(id).second)
        put("file_count", files.values.count { it.folderId == id })
    }

    fun changed(conv: Conv, type: String = "group.file.updated") =
        conv.members.keys.forEach { server.push(it, type, buildJsonObject { put("conversation_id", conv.id) }) }

    /**
     * Stores a new file after the tier's checks: group files unlocked, the size under the per-file
     * limit, and room in the space (a limited file that doesn't fit falls back to a temporary one).
     */
    fun store(conv: Conv, me: Account, name: String, type: String?, bytes: ByteArray, permanent: Boolean, folderId: Long?, announce: Boolean): JsonObject {
        val quota = server.fileQuota(conv)
        val long = { k: String -> (quota[k] as JsonPrimitive).longOrNull ?: 0L }
        if ((quota["state"] as JsonPrimitive).content != "active") throw HttpError(403, "files_locked", "群文件需要群升级 Pro 及以上")
        if (bytes.isEmpty()) throw HttpError(422, "empty_file", "这是空文件，不能上传")
        if (bytes.size > long("max_file_bytes")) throw HttpError(413, "file_too_large", "文件太大", buildJsonObject { put("max_file_bytes", long("max_file_bytes")) })
        val fits = bytes.size <= long("free_bytes")
        if (!fits && (permanent || bytes.size > GroupPlus.TEMP_MAX)) {
            throw HttpError(413, "file_quota_exceeded", "群文件空间不够了", buildJsonObject { put("free_bytes", long("free_bytes")) })
        }
        val f = StoredFile(server.nextId(), conv.id, name, type, bytes, me.id, Instant.now())
        f.permanent = permanent && fits
        f.temporary = !fits
        val ttl = if (f.temporary) 24L else (conv.fields["file_default_ttl_hours"] as? JsonPrimitive)?.longOrNull ?: 24L
        if (!f.permanent) f.expiresAt = f.createdAt.plus(ttl, ChronoUnit.HOURS)
        if (!f.temporary && folderId != null && folders[folderId]?.first == conv.id) f.folderId = folderId
        files[f.id] = f
        val message = if (announce) server.conversations.post(conv, me, "file", name, buildJsonObject { put("file", json(f)) }) else null
        f.messageId = message?.id
        changed(conv)
        return buildJsonObject {
            put("file", json(f))
            message?.let { put("message", server.conversations.messageJson(it, me.id)) }
        }
    }
}

val StubServer.groupFiles: GroupFiles get() = area { GroupFiles(this) }

/** A group's file space as the app's FileQuota reads it, from its Plus tier. */
fun StubServer.fileQuota(conv: Conv): JsonObject {
    val tier = groupPlus.tier(conv)
    val live = groupFiles.of(conv).filter { !it.expired && !it.temporary }
    val used = live.sumOf { it.bytes.size.toLong() }
    return buildJsonObject {
        put("state", if (tier.files != null) "active" else "locked")
        put("tier", tier.key)
        put("quota_bytes", tier.files)
        put("used_bytes", used)
        put("file_count", live.size)
        put("default_ttl_hours", (conv.fields["file_default_ttl_hours"] as? JsonPrimitive)?.longOrNull ?: 24L)
        put("max_file_bytes", if (tier.files != null) minOf(tier.files, GroupPlus.GIB) else 0L)
        put("free_bytes", ((tier.files ?: 0L) - used).coerceAtLeast(0))
        put("temp_max_bytes", tier.files?.let { GroupPlus.TEMP_MAX })
        put("folders_enabled", tier.files != null)
        put("direct", tier.files != null && groupFiles.directUploads)
    }
}

/** The bytes of a stored file, as a download answers them. */
fun fileBody(bytes: ByteArray, type: String?): MockResponse =
    MockResponse().setHeader("Content-Type", type ?: "application/octet-stream").setBody(Buffer().write(bytes))

fun StubServer.installGroupFiles() {
    fun Call.conv() = server.groups.group(longParam("id"), me)
    fun Call.staff(conv: Conv) = conv.members.getValue(me.id).role in setOf("owner", "admin")
    fun Call.file(conv: Conv) = server.groupFiles.files[longParam("fid")]?.takeIf { it.convId == conv.id }
        ?: throw HttpError(404, "file_not_found", "文件已过期或被删除")
    fun Call.folder(conv: Conv): Long {
        val id = longParam("fid")
        if (server.groupFiles.folders[id]?.first != conv.id) throw HttpError(404, "folder_not_found", "文件夹不存在")
        return id
    }
    fun Call.folderName(conv: Conv): String {
        if (!staff(conv)) throw HttpError(403, "forbidden", "只有群主或管理员可以管理文件夹")
        if ((server.fileQuota(conv)["folders_enabled"] as JsonPrimitive).booleanOrNull != true) {
            throw HttpError(403, "folders_locked", "当前档位不能使用文件夹")
        }
        val name = str("name")?.trim().orEmpty()
        if (name.isEmpty() || name.length > 30) throw HttpError(422, "invalid_name", "文件夹名需要 1–30 个字")
        if (server.groupFiles.folders.values.any { it.first == conv.id && it.second == name }) throw HttpError(409, "folder_exists", "已经有同名的文件夹")
        return name
    }

    handle("GET", "/conversations/{id}/files") {
        val conv = conv()
        val q = query("q")?.trim().orEmpty()
        val folderId = query("folder_id")?.toLongOrNull()
        val all = server.groupFiles.of(conv).filter { if (q.isNotEmpty()) it.name.contains(q, true) else it.folderId == folderId }.reversed()
        val offset = query("offset")?.toIntOrNull() ?: 0
        val folders = server.groupFiles.folders.filterValues { it.first == conv.id }.keys
        buildJsonObject {
            put("items", JsonArray(all.drop(offset).take(query("limit")?.toIntOrNull() ?: 30).map { server.groupFiles.json(it) }))
            put("total", all.size)
            put("quota", server.fileQuota(conv))
            if (q.isEmpty() && folderId == null) put("folders", JsonArray(folders.map { server.groupFiles.folderJson(it) }))
            folderId?.takeIf { it in folders }?.let { put("folder", server.groupFiles.folderJson(it)) }
            put("search", q.isNotEmpty())
            val enabled = (server.fileQuota(conv)["folders_enabled"] as JsonPrimitive).booleanOrNull == true
            put("can_manage_folders", enabled && staff(conv))
            put("can_tidy_folders", enabled && staff(conv))
            put("folder_limit", 50)
        }
    }
    handle("GET", "/conversations/{id}/files/usage") { server.fileQuota(conv()) }
    handle("POST", "/conversations/{id}/files") {
        val conv = conv()
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() }
            ?: throw HttpError(422, "bad_upload", "上传格式不对")
        val fields = HashMap<String, String>()
        var name = "file"; var type: String? = null; var bytes: ByteArray? = null
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val field = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                if (field == "file") {
                    name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: name
                    type = part.headers["Content-Type"]
                    bytes = part.body.readByteArray()
                } else fields[field] = part.body.readUtf8()
            }
        }
        server.groupFiles.store(conv, me, name, type, bytes ?: throw HttpError(422, "file_required", "没有文件"),
            fields["permanent"] == "true", fields["folder_id"]?.toLongOrNull(), fields["announce"] != "false")
    }
    handle("POST", "/conversations/{id}/files/uploads") {
        val conv = conv()
        if ((server.fileQuota(conv)["direct"] as JsonPrimitive).booleanOrNull != true) throw HttpError(409, "direct_upload_unavailable", "不能直传")
        val size = (body["size"] as? JsonPrimitive)?.longOrNull ?: throw HttpError(422, "size_required", "缺少文件大小")
        val id = UUID.randomUUID().toString()
        server.groupFiles.uploads[id] = PendingUpload(conv.id, me.id, str("name") ?: "file", size, str("content_type"), (body["permanent"] as? JsonPrimitive)?.booleanOrNull == true)
        buildJsonObject {
            put("upload_id", id)
            put("url", "https://chat-api.service.example/direct-uploads/$id")
            put("headers", buildJsonObject { put("Content-Type", str("content_type") ?: "application/octet-stream") })
        }
    }
    // The upload URL stands for object storage: it takes the bytes without the API's sign-in.
    handle("PUT", "/direct-uploads/{uid}") {
        val upload = server.groupFiles.uploads[param("uid")] ?: throw HttpError(404, "upload_not_found", "上传单不存在")
        upload.bytes = request.body.clone().readByteArray()
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/conversations/{id}/files/uploads/{uid}/complete") {
        val conv = conv()
        val upload = server.groupFiles.uploads[param("uid")]?.takeIf { it.convId == conv.id && it.userId == me.id }
            ?: throw HttpError(404, "upload_not_found", "上传单已过期")
        val bytes = upload.bytes?.takeIf { it.size.toLong() == upload.size } ?: throw HttpError(409, "upload_incomplete", "文件没有完整传上去")
        server.groupFiles.uploads.remove(param("uid"))
        server.groupFiles.store(conv, me, upload.name, upload.type, bytes, upload.permanent, null, (body["announce"] as? JsonPrimitive)?.booleanOrNull != false)
    }
    handle("GET", "/conversations/{id}/files/{fid}/link") {
        file(conv())
        throw HttpError(409, "link_unavailable", "没有直链，请走附件流")
    }
    handle("GET", "/conversations/{id}/files/{fid}/download") {
        val f = file(conv())
        if (f.expired) throw HttpError(410, "file_expired", "文件已过期")
        fileBody(f.bytes, f.type)
    }
    handle("PATCH", "/conversations/{id}/files/{fid}") {
        val conv = conv()
        if (!staff(conv)) throw HttpError(403, "forbidden", "只有群主或管理员可以这样做")
        val f = file(conv)
        val permanent = (body["permanent"] as? JsonPrimitive)?.booleanOrNull ?: f.permanent
        if (permanent && f.temporary) throw HttpError(413, "file_quota_exceeded", "群文件空间不够了")
        f.permanent = permanent
        f.expiresAt = if (permanent) null else Instant.now().plus((server.fileQuota(conv)["default_ttl_hours"] as JsonPrimitive).longOrNull!!, ChronoUnit.HOURS)
        server.groupFiles.changed(conv)
        server.groupFiles.json(f)
    }
    handle("DELETE", "/conversations/{id}/files/{fid}") {
        val conv = conv()
        val f = file(conv)
        if (!staff(conv) && f.uploaderId != me.id) throw HttpError(403, "forbidden", "只能删除自己上传的文件")
        server.groupFiles.files.remove(f.id)
        server.groupFiles.changed(conv)
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/conversations/{id}/files/folders") {
        val conv = conv()
        val name = folderName(conv)
        if (server.groupFiles.folders.values.count { it.first == conv.id } >= 50) throw HttpError(409, "folder_limit", "文件夹最多 50 个")
        val id = server.nextId()
        server.groupFiles.folders[id] = conv.id to name
        server.groupFiles.changed(conv, "group.file.folders.changed")
        server.groupFiles.folderJson(id)
    }
    handle("PATCH", "/conversations/{id}/files/folders/{fid}") {
        val conv = conv()
        val id = folder(conv)
        server.groupFiles.folders[id] = conv.id to folderName(conv)
        server.groupFiles.changed(conv, "group.file.folders.changed")
        server.groupFiles.folderJson(id)
    }
    handle("DELETE", "/conversations/{id}/files/folders/{fid}") {
        val conv = conv()
        if (!staff(conv)) throw HttpError(403, "forbidden", "只有群主或管理员可以管理文件夹")
        val id = folder(conv)
        val moved = server.groupFiles.files.values.filter { it.folderId == id }.onEach { it.folderId = null }
        server.groupFiles.folders.remove(id)
        server.groupFiles.changed(conv, "group.file.folders.changed")
        buildJsonObject { put("moved_to_root", moved.size) }
    }
    handle("POST", "/conversations/{id}/files/move") {
        val conv = conv()
        if (!staff(conv)) throw HttpError(403, "forbidden", "只有群主或管理员可以整理文件")
        val target = (body["folder_id"] as? JsonPrimitive)?.longOrNull
        if (target != null && server.groupFiles.folders[target]?.first != conv.id) throw HttpError(404, "folder_not_found", "文件夹不存在")
        val ids = (body["file_ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.longOrNull }
        val moved = server.groupFiles.of(conv).filter { it.id in ids && !it.temporary }.onEach { it.folderId = target }
        server.groupFiles.changed(conv)
        buildJsonObject { put("moved", moved.size) }
    }
}
