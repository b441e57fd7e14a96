package ink.kuke.chat.feature.feed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import ink.kuke.chat.feature.chat.AnimatedImages
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest edge a post image keeps after compression. */
internal const val POST_IMAGE_MAX_EDGE = 2048

/**
 * Reads a picked image for a post upload and returns its bytes, MIME type and file extension.
 * Animated images (GIF, animated WebP, APNG) go as they are, since re-encoding keeps one frame;
 * any other image is decoded, scaled down so its longest edge is at most [POST_IMAGE_MAX_EDGE]
 * and encoded as JPEG.
 */
internal suspend fun compressImage(context: Context, uri: Uri): Triple<ByteArray, String, String> =
    withContext(Dispatchers.IO) {
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("读不到这张图片")
        AnimatedImages.detect(raw)?.let { return@withContext Triple(raw, it.mime, it.ext) }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, POST_IMAGE_MAX_EDGE)
        }
        var bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, options) ?: error("这不是一张能识别的图片")
        val edge = maxOf(bitmap.width, bitmap.height)
        if (edge > POST_IMAGE_MAX_EDGE) {
            val scale = POST_IMAGE_MAX_EDGE.toFloat() / edge
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        }
        val bytes = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out); out.toByteArray()
        }
        Triple(bytes, "image/jpeg", "jpg")
    }

/**
 * The largest power-of-two sample size that still decodes the image with its longest edge at
 * or above [maxEdge], so the final scale-down starts from enough pixels. Unknown sizes give 1.
 */
internal fun sampleSizeFor(width: Int, height: Int, maxEdge: Int): Int {
    var sample = 1
    val edge = maxOf(width, height)
    while (edge / (sample * 2) >= maxEdge) sample *= 2
    return sample
}
