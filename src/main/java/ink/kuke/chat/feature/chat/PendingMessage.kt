/*
 * Holds one optimistic outgoing message. The constructor fixes its kind and content, and Compose
 * state tracks failure, error text and attempt count. shape combines that content with uploaded
 * media URLs or a voice URL into a (type, text, meta) triple, and previewShape feeds it local
 * image URIs instead.
 */
package ink.kuke.chat.feature.chat

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.core.model.Message
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 一条发送中 (或失败) 的消息。
 * - 本地立即看到 —— `preview`
 * - 失败状态 —— [failed] 翻转 + [error] 填诊断
 *
 * 图片:[images] 持有每张选中图片的上传状态。
 */
class PendingMessage(
    val nonce: String,
    val kind: Kind,
    val text: String,
    val images: List<OutgoingImage>,
    val stickerUrl: String?,
    val voice: OutgoingVoice?,
    private val meta: JsonObject?,
    val file: OutgoingFile? = null,
) {
    enum class Kind { Text, Images, Sticker, Voice, File }

    /** 用于渲染的本地预览消息。 */
    lateinit var preview: Message
        internal set
    var failed by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    /** 当前发送尝试的任务句柄。 */
    internal var job: Job? = null
    /** 发送尝试次数。 */
    var attempt by mutableIntStateOf(0)
        internal set
    /** 发送时刻的单调时钟毫秒数。 */
    var startedAt = SystemClock.uptimeMillis()
        internal set

    /**
     * True only for Kind.Images, whether or not images is empty.
     */
    val hasLocalImages: Boolean get() = kind == Kind.Images

    /**
     * 按消息类型得出 (类型, 文本, meta)。单张图片且无文字是扁平图片消息;
     * 否则图片 URL 以 `images` 数组并入 meta。
     */
    internal fun shape(media: List<String>, voiceUrl: String?): Triple<String, String, JsonObject?> = when (kind) {
        Kind.Text -> Triple("text", text, meta)
        Kind.Sticker -> Triple("image", stickerUrl ?: "", meta)
        Kind.Voice -> Triple("voice", voiceUrl ?: "", meta)
        Kind.File -> Triple("file", "[文件] " + (file?.picked?.name ?: ""), meta)
        // Example: one URL with blank text gives ("image", url, meta); two URLs, or one URL with a
        // caption, give ("text", text, meta plus images).
        Kind.Images -> if (media.size == 1 && text.isBlank()) {
            Triple("image", media[0], meta)
        } else {
            // A null meta starts from an empty object, and the plus replaces any existing images
            // key.
            val base = meta ?: JsonObject(emptyMap())
            Triple("text", text, JsonObject(base + ("images" to JsonArray(media.map { JsonPrimitive(it) }))))
        }
    }

    /** 用本地图片 URI 构建预览形态。 */
    internal fun previewShape(): Triple<String, String, JsonObject?> =
        shape(images.map { it.uri.toString() }, null)
}
