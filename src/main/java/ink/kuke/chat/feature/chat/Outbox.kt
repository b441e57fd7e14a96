/*
 * Keeps one ConversationOutbox per conversation id in a lazily filled map and prepares images for
 * upload. uploadMessageImage reads the picked URI on the IO dispatcher. Animated images are sent
 * byte for byte if they are within the size limit. Other images are subsampled while decoding,
 * scaled so the long edge is at most 2560, rotated per EXIF and re-encoded as JPEG. The result is
 * posted as a multipart "file" field, and the returned "url" string is handed back. Every failure
 * is thrown via error(). Outbox.clear closes every box before emptying the map and the local image
 * cache.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import ink.kuke.chat.core.AppGraph

import java.io.ByteArrayOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody

/** 按会话各自一份发件队列。 */
object Outbox {
    /**
     * getOrPut returns the same instance for an id until clear() drops it.
     */
    private val boxes = HashMap<Long, ConversationOutbox>()

    fun of(graph: AppGraph, conversationId: Long): ConversationOutbox =
        boxes.getOrPut(conversationId) { ConversationOutbox(graph, conversationId) }

    /** 关掉并清空所有会话的发件队列，同时清掉本地图片缓存。 */
    fun clear() {
        boxes.values.forEach { it.close() }
        boxes.clear()
        LocalImages.clear()
    }
}

private const val MAX_EDGE = 2560
/**
 * 3 MiB (3,145,728 bytes) is both the cap for animated images and the JPEG target.
 */
private const val MAX_IMAGE_BYTES = 3 * 1024 * 1024

/** 生成去掉连字符的随机客户端 nonce。 */
fun newClientNonce(): String = UUID.randomUUID().toString().replace("-", "")

/** 选中的图按长边降到 2560、按 EXIF 旋转后转成 JPEG 再上传；动图原样上传。 */
suspend fun uploadMessageImage(graph: AppGraph, context: Context, uri: Uri, onProgress: ((Float) -> Unit)? = null): String =
    withContext(Dispatchers.IO) {
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("读不到这张图片")
        // 动图解码后压成 JPEG 就只剩第一帧，原样上传
        val animated = AnimatedImages.detect(raw)
        // Animated images over the limit are rejected rather than re-encoded.
        if (animated != null && raw.size > MAX_IMAGE_BYTES) error("动图超过 3MB，发不了")
        val (bytes, mime, ext) = if (animated != null) Triple(raw, animated.mime, animated.ext) else {
            // 先只解尺寸，再按 2 的幂采样解码，省内存。
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            var sample = 1
            // The loop doubles while either side exceeds 5120, so 12000×8000 stops at sample 4 and
            // decodes to about 3000×2000.
            while (bounds.outWidth / sample > MAX_EDGE * 2 || bounds.outHeight / sample > MAX_EDGE * 2) sample *= 2
            var bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error("这不是一张能识别的图片")
            val rotation = exifRotation(raw)
            // A 3000-pixel long edge gives 2560/3000 ≈ 0.853; smaller images keep scale 1.
            val scale = minOf(1f, MAX_EDGE.toFloat() / maxOf(bitmap.width, bitmap.height))
            if (scale < 1 || rotation != 0f) {
                val matrix = Matrix().apply { postScale(scale, scale); if (rotation != 0f) postRotate(rotation) }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            var quality = 88
            var encoded: ByteArray
            // Quality steps through 88, 78, 68, 58, 48 and 38, then stops with at most six tries.
            // The last result is used even if it is still over the limit.
            do {
                encoded = ByteArrayOutputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out); out.toByteArray()
                }
                quality -= 10
            } while (encoded.size > MAX_IMAGE_BYTES && quality > 30)
            Triple(encoded, "image/jpeg", "jpg")
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "image.$ext", ProgressBody(bytes, mime.toMediaType(), onProgress))
            .build()
        // The response must be a JSON object with a string "url"; anything else throws.
        val json = graph.api.upload("/uploads/message-image", body)
        (json as? JsonObject)?.get("url")?.jsonPrimitive?.contentOrNull ?: error("上传没有返回地址")
    }

/**
 * Only the 90°, 180° and 270° orientations rotate. Mirrored orientations and any EXIF read failure
 * give 0.
 */
private fun exifRotation(raw: ByteArray): Float = runCatching {
    when (ExifInterface(raw.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
}.getOrDefault(0f)
