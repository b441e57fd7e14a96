/*
 * Uploads in-memory bytes as a multipart form with a single file part and returns the URL from the
 * JSON reply. prepare fills in defaults for a blank MIME type or name, and both public upload
 * calls go through send.
 */
package ink.kuke.chat.core.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 通用上传：内存里的文件以 multipart 的 file 字段传到 /uploads/…，取回地址。 */
class Uploads(private val api: Api) {
    /** 准备好的上传内容。 */
    class Input(val bytes: ByteArray, val mime: String, val name: String)

    /**
     * Holds the address the server returned, which send guarantees is not blank.
     */
    class Uploaded(val url: String)

    /** MIME 为空时按 application/octet-stream，文件名为空时用 file。 */
    fun prepare(bytes: ByteArray, mime: String, name: String): Input =
        Input(bytes, mime.ifBlank { "application/octet-stream" }, name.ifBlank { "file" })

    /** 按用途上传：POST /uploads/{kind}。 */
    suspend fun uploadFile(kind: String, input: Input): Uploaded = send("/uploads/$kind", input)

    /** 上传一张聊天图片（与聊天发图同一个接口）。 */
    suspend fun uploadChatImage(bytes: ByteArray, name: String, mime: String): Uploaded =
        send("/uploads/message-image", prepare(bytes, mime, name))

    private suspend fun send(path: String, input: Input): Uploaded {
        // An unparseable MIME type gives a null media type, so the part is sent without a content
        // type.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", input.name, input.bytes.toRequestBody(input.mime.toMediaTypeOrNull()))
            .build()
        // A reply that is not an object, or has no url or a JSON null there, yields null here.
        val url = ((api.upload(path, body) as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull
        // A null or blank URL fails the call with IllegalStateException rather than returning an
        // empty address.
        return Uploaded(url?.takeIf { it.isNotBlank() } ?: error("上传没有返回地址"))
    }
}
