/*
 * Image upload runs in three steps. readBytesForUpload reads and shrinks the image on the IO
 * dispatcher and always re-encodes it as JPEG. imageForm wraps the bytes as the single part
 * "file", and graph.api.upload sends it. Upload.of then pulls "url" out of the reply and makes it
 * absolute. uploadImage turns a null from the first or last step into an IllegalStateException
 * carrying a message. The JSON helpers fall back to a default or null for keys that are missing,
 * JSON null, or arrays and objects.
 */
package ink.kuke.chat.feature.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.Color
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.kcJson
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 设置页共用的小工具：取资料、登录 IP 的显示、剪贴板、JSON 取值、图片上传。 */

/** 当前用户的完整资料（GET /users/me）。 */
suspend fun fetchMyProfile(graph: AppGraph): MyProfile =
    kcJson.decodeFromJsonElement(MyProfile.serializer(), graph.api.get("/users/me"))

/**
 * 登录 IP 的显示：去掉方括号、IPv6 的区域后缀和 IPv4 映射前缀（`::ffff:1.2.3.4` 写成 `1.2.3.4`）；
 * 空白写成「未知」。
 */
fun formatIp(ip: String?): String {
    // Brackets are stripped before the zone suffix, so "[fe80::1%wlan0]" becomes "fe80::1".
    var s = ip?.trim().orEmpty().removePrefix("[").removeSuffix("]")
    s = s.substringBefore('%')
    // Seven is the length of "::ffff:". The three-dot check keeps a mapped address written in hex,
    // such as "::ffff:a00:5", unchanged.
    if (s.startsWith("::ffff:", ignoreCase = true) && s.count { it == '.' } == 3) s = s.substring(7)
    return s.ifEmpty { "未知" }
}

/** 复制文字到系统剪贴板。 */
fun copyToClipboard(context: Context, label: String, text: String) {
    // If no clipboard service is available, nothing is copied and nothing is reported.
    val manager = context.getSystemService(ClipboardManager::class.java) ?: return
    manager.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** 对象里的字符串字段；缺失、JSON null 或不是基本值时用 [default]。 */
fun JsonObject.string(key: String, default: String = ""): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: default

/** [JsonObject.string] 的普通调用形式；缺失时为 null。 */
fun string(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

/** 应答是对象时取出它，否则为 null。 */
fun orNullObject(element: JsonElement?): JsonObject? = element as? JsonObject

/** `#rrggbb` 解析成颜色；格式不对时用 [fallback]。 */
fun parseColor(hex: String, fallback: Color): Color {
    val digits = hex.removePrefix("#")
    // Only six digits pass, so "#aarrggbb" and "#rgb" forms get the fallback.
    if (digits.length != 6) return fallback
    val rgb = digits.toLongOrNull(16) ?: return fallback
    // The alpha is forced to opaque: "#336699" gives 0xFF336699.
    return Color(0xFF000000 or rgb)
}

/**
 * 读出选中的图片，长边缩到 [maxEdge] 以内并编码成 JPEG；读不到或不是图片时为 null。
 */
suspend fun readBytesForUpload(context: Context, uri: Uri, maxEdge: Int): ByteArray? = withContext(Dispatchers.IO) {
    // Any exception while reading, decoding or encoding ends up as null.
    runCatching {
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
        // decodeByteArray returns null for data that is not a decodable image.
        var bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return@runCatching null
        val edge = maxOf(bitmap.width, bitmap.height)
        if (edge > maxEdge) {
            // Example: a 4000×3000 image with maxEdge 1280 gives a scale of 0.32, so the result is
            // 1280×960.
            val scale = maxEdge.toFloat() / edge
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        }
        ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
            out.toByteArray()
        }
    }.getOrNull()
}

/** 单个文件字段的 multipart 表单。 */
fun imageForm(bytes: ByteArray, field: String, mime: String): MultipartBody =
    MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart(field, "image.jpg", bytes.toRequestBody(mime.toMediaType()))
        .build()

/** 上传接口的应答：`{ "url": ... }`。 */
class Upload(val url: String?) {
    /** 相对地址补成 API 根下的绝对地址。 */
    fun absolute(): String? = Endpoints.absolute(url)

    companion object {
        // A missing, blank or non-object reply gives a null url, and absolute() then yields null.
        fun of(element: JsonElement): Upload = Upload((element as? JsonObject)?.string("url")?.ifBlank { null })
    }
}

/** 读图、压缩并上传到 [path]，返回图片的绝对地址。 */
suspend fun uploadImage(graph: AppGraph, context: Context, uri: Uri, path: String, maxEdge: Int): String {
    val bytes = readBytesForUpload(context, uri, maxEdge) ?: error("图片处理失败")
    val res = graph.api.upload(path, imageForm(bytes, "file", "image/jpeg"))
    return Upload.of(res).absolute() ?: error("上传没有返回地址")
}
