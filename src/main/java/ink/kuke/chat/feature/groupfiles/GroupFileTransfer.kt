/*
 * Sends a file picked as a content Uri to a conversation's file endpoint and turns the server
 * reply into a GroupFileUploaded. describePicked gathers the name, size and MIME type.
 * sendGroupFile tries the three-step direct upload when asked to and the size is positive. If
 * direct upload is not used or returns null, it falls back to a streamed multipart POST. Both
 * paths stream the Uri through StreamingFileBody into the same onProgress callback, and both
 * replies pass through parseUploaded. uploadGroupFile always uses multipart and is the only entry
 * that forwards a folder id.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.await
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.groupplus.GroupFile
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MultipartBody
import okhttp3.Request

/** 从内容Uri取文件名/大小/MIME（取不到名时用 "file"，大小未知为 -1，MIME 未知时用 application/octet-stream）。 */
fun describePicked(context: android.content.Context, uri: Uri): PickedFile {
    var name = "file"; var size = -1L
    // Any exception from the query is swallowed, so the defaults remain; the getType call below is
    // outside this guard.
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c -> if (c.moveToFirst()) {
                c.getString(0)?.let { name = it }
                // A provider may leave SIZE null; the check keeps the -1 sentinel instead of
                // reading 0.
                if (!c.isNull(1)) size = c.getLong(1)
            } }
    }
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    return PickedFile(uri, name, size, mime)
}

/**
 * 以 multipart 上传文件（可指定目标文件夹），返回服务端回显的 [GroupFile]，解析失败时为 null。
 * - onProgress(sent 字节) 上报进度。
 */
suspend fun uploadGroupFile(
    graph: AppGraph, context: android.content.Context, conversationId: Long,
    picked: PickedFile, announce: Boolean, permanent: Boolean, folderId: Long? = null,
    onProgress: (Long) -> Unit,
): GroupFile? {
    val uploaded = uploadMultipart(graph, context, conversationId, picked, announce, permanent, folderId, onProgress)
    return parseUploaded(uploaded).file
}

private fun parseUploaded(result: JsonElement): GroupFileUploaded {
    val obj = result as? JsonObject
    // A file value that fails to decode as GroupFile becomes null rather than an exception, so an
    // upload the server accepted can still yield a null file.
    val file = obj?.get("file")?.let { runCatching { kcJson.decodeFromJsonElement(GroupFile.serializer(), it) }.getOrNull() }
    // message 仅在为对象时采用。
    val message = obj?.get("message")?.takeIf { it is JsonObject }
    return GroupFileUploaded(file, message)
}

/** multipart 流式上传（兜底路径，亦用于文件夹文件）。 */
private suspend fun uploadMultipart(
    graph: AppGraph, context: android.content.Context, conversationId: Long,
    picked: PickedFile, announce: Boolean, permanent: Boolean, folderId: Long?,
    onProgress: (Long) -> Unit,
): JsonElement {
    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", picked.name, StreamingFileBody(context, picked.uri, picked.mime, picked.size, onProgress))
        .addFormDataPart("announce", announce.toString())
        .addFormDataPart("permanent", permanent.toString())
    folderId?.let { builder.addFormDataPart("folder_id", it.toString()) }
    return graph.api.upload("/conversations/$conversationId/files", builder.build())
}

/** 统一入口：[direct] 且大小已知 → 先试直传，不可用时进度清零并改走 multipart；否则直接 multipart。 */
suspend fun sendGroupFile(
    graph: AppGraph, context: android.content.Context, conversationId: Long,
    picked: PickedFile, direct: Boolean, announce: Boolean = true, permanent: Boolean = false, onProgress: (Long) -> Unit,
): GroupFileUploaded {
    // Size 0 and the unknown -1 both skip the direct path, because init must declare the size up
    // front. For example, size -1 goes straight to multipart.
    if (direct && picked.size > 0) {
        val got = uploadDirect(graph, context, conversationId, picked, announce, permanent, onProgress)
        if (got != null) return parseUploaded(got)
        // Multipart resends the whole file and counts bytes from zero again, so the reset keeps
        // the progress from jumping backwards mid-transfer.
        onProgress(0) // 直传不可用 → 进度清零，multipart 重跑
    }
    return parseUploaded(uploadMultipart(graph, context, conversationId, picked, announce, permanent, null, onProgress))
}

/** 直传：init → PUT 到返回的 url → complete。
 *  init 报 `direct_upload_unavailable`/404/405 或返回内容不全时回 null，由调起方回退 multipart。
 */
private suspend fun uploadDirect(
    graph: AppGraph, context: android.content.Context, conversationId: Long,
    picked: PickedFile, announce: Boolean, permanent: Boolean, onProgress: (Long) -> Unit,
): JsonElement? {
    // 1) init
    val initResp = try {
        graph.api.post("/conversations/$conversationId/files/uploads", buildJsonObject {
            put("name", picked.name); put("size", picked.size)
            put("content_type", picked.mime); put("permanent", permanent)
        })
    } catch (e: ApiException) {
        // Only this code or status 404/405 means direct upload is unsupported. Any other
        // ApiException propagates, and no multipart fallback happens.
        when (e.code) {
            "direct_upload_unavailable" -> return null
            else -> if (e.status == 404 || e.status == 405) return null else throw e
        }
    }
    val obj = initResp as? JsonObject ?: return null
    val uploadId = (obj["upload_id"] as? JsonPrimitive)?.contentOrNull ?: return null
    val putUrl = (obj["url"] as? JsonPrimitive)?.contentOrNull ?: return null
    // Content-Type 取返回头中的值（缺省 application/octet-stream），其余头原样带上。
    val putHeaders: List<Pair<String, String>> = (obj["headers"] as? JsonObject)?.mapNotNull { (k, v) ->
        (v as? JsonPrimitive)?.contentOrNull?.let { k to it }
    } ?: emptyList()
    // Header names are matched case-insensitively. A server header "content-type: image/png"
    // becomes the body type, and the builder below skips it so it is not set twice.
    val contentType = putHeaders.find { it.first.equals("Content-Type", true) }?.second ?: "application/octet-stream"

    // 2) PUT 直传（流式，上报进度）。IO 失败：已发出字节 → 原样抛；一字节未发 → 回 null 改走 multipart。
    var sent = 0L
    // Only IOException is caught here. The ApiException raised for a non-2xx PUT response escapes,
    // so a rejected PUT does not fall back to multipart.
    try {
        // The progress lambda writes sent on the IO thread; the catch block reads it after the
        // failure to decide between rethrowing and falling back.
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(putUrl)
                .put(StreamingFileBody(context, picked.uri, contentType, picked.size) { sent = it; onProgress(it) })
                .apply { putHeaders.forEach { (k, v) -> if (!k.equals("Content-Type", true)) header(k, v) } }
                .build()
            // use closes the response without reading its body; only the status decides success,
            // and the complete step below reports the stored file.
            graph.api.http.newCall(req).await().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "direct_put_failed", "上传失败（${resp.code}），稍后再试", null)
            }
        }
    } catch (e: IOException) { if (sent != 0L) throw e; return null }

    // 3) complete
    return graph.api.post("/conversations/$conversationId/files/uploads/${URLEncoder.encode(uploadId, "UTF-8")}/complete",
        buildJsonObject { put("announce", announce) })
}
