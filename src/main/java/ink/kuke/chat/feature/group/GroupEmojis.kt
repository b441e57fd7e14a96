/*
 * Wraps one conversation's custom-emoji endpoints and keeps a per-conversation emoji list in a
 * Compose snapshot map, so UI that reads it recomposes when it changes. load and reorder replace
 * the cached list with the server's parsed list. create, rename and delete patch the cached list
 * only after their request call returns normally. Adding an emoji takes two calls: uploadLocal
 * turns a local image into an uploaded URL, and that URL is then passed to create.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.AnimatedImages
import ink.kuke.chat.feature.chat.asArr
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.s
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 团队表情服务：取列表（带缓存）/ 增 / 改名 / 删 / 排序。
 * 图片先走消息图上传接口，再把地址交给增表情。
 */
object GroupEmojis {
    // 一个群最多 60 个
    const val MAX = 60
    const val PICK_MAX = 20
    // 名字最长 12
    const val NAME_MAX = 12
    // 上传前按此上限处理（超了：动图拒绝；静图重编 PNG →JPEG）
    private const val MAX_BYTES = 1_048_576

    /** 会话表情更新事件名。 */
    const val EVENT = "conversation.emojis.updated"

    /** 每个会话缓存一份。 */
    private val cache = mutableStateMapOf<Long, List<GroupEmoji>>()

    /**
     * Null means nothing has been stored for this conversation. A create on a conversation that
     * was never loaded still stores a one-item list.
     */
    fun cached(conversationId: Long): List<GroupEmoji>? = cache[conversationId]

    /**
     * Entries that are not objects, or that lack an id or url, are dropped. A missing name becomes
     * an empty string. Input that is neither an array nor an object with an items array gives an
     * empty list.
     */
    private fun parse(element: JsonElement): List<GroupEmoji> {
        // 容错：既吃数组，也吃 {items:[]}。
        val arr = asArr(element) ?: asObj(element)?.get("items")?.let { asArr(it) }
            ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = asObj(el) ?: return@mapNotNull null
            val id = l(o, "id") ?: return@mapNotNull null
            GroupEmoji(id, s(o, "name") ?: "", s(o, "url") ?: return@mapNotNull null)
        }
    }

    /**
     * Wrapping the single response in a one-element array reuses parse's rules. The result is null
     * whenever parse would drop that object.
     */
    private fun parseOne(element: JsonElement): GroupEmoji? =
        parse(JsonArray(listOf(element))).firstOrNull()

    suspend fun load(graph: AppGraph, conversationId: Long): List<GroupEmoji> {
        // The cache is replaced wholesale, so an empty or unparseable response clears it.
        val list = parse(graph.api.get("/conversations/$conversationId/emojis"))
        cache[conversationId] = list
        return list
    }

    /** 名字提交前清洗：去掉全部空白、最多 12 字。 */
    fun cleanName(raw: String): String = raw.replace(Regex("\\s+"), "").take(NAME_MAX)

    /** 增表情，成功后并入缓存。 */
    suspend fun create(
        graph: AppGraph, conversationId: Long, name: String, imageUrl: String,
    ): GroupEmoji? {
        val result = graph.api.post(
            "/conversations/$conversationId/emojis",
            buildJsonObject { put("name", cleanName(name)); put("image_url", imageUrl) },
        )
        val emoji = parseOne(result)
        if (emoji != null) {
            // The returned id is removed before appending, so a repeated id is not duplicated. For
            // example, a cache of [1, 2] and a returned id 2 become [1, 2'].
            cache[conversationId] = (cache[conversationId].orEmpty().filter { it.id != emoji.id } + emoji)
        }
        return emoji
    }

    suspend fun rename(graph: AppGraph, conversationId: Long, emojiId: Long, name: String) {
        // The entry is chosen by the emojiId argument, not the returned id. If emojiId is not
        // cached, the list is left as it was.
        val result = graph.api.patch(
            "/conversations/$conversationId/emojis/$emojiId",
            buildJsonObject { put("name", cleanName(name)) },
        )
        // 解析不出表情就不动缓存。
        parseOne(result)?.let { updated ->
            cache[conversationId] = cache[conversationId].orEmpty()
                .map { if (it.id == emojiId) updated else it }
        }
    }

    suspend fun delete(graph: AppGraph, conversationId: Long, emojiId: Long) {
        graph.api.delete("/conversations/$conversationId/emojis/$emojiId")
        // This runs only if the delete call returns without throwing.
        cache[conversationId] = cache[conversationId].orEmpty().filter { it.id != emojiId }
    }

    /** 整体提交一次新顺序，以返回的列表刷新缓存。 */
    suspend fun reorder(graph: AppGraph, conversationId: Long, ids: List<Long>): List<GroupEmoji> {
        val result = graph.api.put(
            "/conversations/$conversationId/emojis/order",
            buildJsonObject { put("emoji_ids", JsonArray(ids.map { JsonPrimitive(it) })) },
        )
        // The cache takes the server's returned order, not the ids that were sent.
        val list = parse(result)
        cache[conversationId] = list
        return list
    }

    /**
     * 取本地图 → 必要时缩放/重编码进 1MB
     * 上限（读不到/超不了就抛带说明的异常）→ 用消息图上传通道 →
     * 回 URL。动图原样传、不解码。
     */
    suspend fun uploadLocal(graph: AppGraph, context: Context, uri: Uri): String =
        withContext(Dispatchers.IO) {
            // The whole stream is read into memory before any size check.
            val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("读不到这张图片")
            val asAnimated = AnimatedImages.detect(raw)
            // The MIME type comes from animated detection first, then the content resolver, then
            // falls back to image/png.
            val type = asAnimated?.mime ?: context.contentResolver.getType(uri) ?: "image/png"
            val (bytes, mime, ext) =
                if (raw.size <= MAX_BYTES && type in setOf("image/png", "image/jpeg", "image/webp", "image/gif")) {
                    Triple(raw, type, asAnimated?.ext ?: type.substringAfter('/').replace("jpeg", "jpg"))
                } else {
                    // 动图不重编码，超限直接拒绝。
                    if (asAnimated != null) error("动图不能超过 1MB")
                    // 解码失败（损坏/不是图）→ 直接报错。
                    val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                        ?: error("这不是一张能识别的图片")
                    // 缩到最长边 320px，先 PNG，
                    // 超了再 JPEG。
                    val scale = min(
                        1f,
                        320f / maxOf(bitmap.width, bitmap.height),
                    )
                    // For example, 1280x640 gives a scale of 0.25 and becomes 320x160, while
                    // 200x100 gives a scale of 1 and is kept. coerceAtLeast keeps thin images
                    // valid: at 3000x5 the height would truncate to 0 and becomes 1.
                    val resized = if (scale < 1f) {
                        Bitmap.createScaledBitmap(
                            bitmap,
                            (bitmap.width * scale).toInt().coerceAtLeast(1),
                            (bitmap.height * scale).toInt().coerceAtLeast(1), true,
                        )
                    } else {
                        bitmap
                    }
                    val png = ByteArrayOutputStream().use { out ->
                        resized.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.toByteArray()
                    }
                    // PNG is tried first. The JPEG at quality 82 is used only when the PNG is over
                    // the limit, and its size is not checked again.
                    if (png.size <= MAX_BYTES) {
                        Triple(png, "image/png", "png")
                    } else {
                        val jpg = ByteArrayOutputStream().use { out ->
                            resized.compress(Bitmap.CompressFormat.JPEG, 82, out)
                            out.toByteArray()
                        }
                        Triple(jpg, "image/jpeg", "jpg")
                    }
                }
            // The image goes in the form field "file" under the name emoji plus the chosen
            // extension.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "emoji.$ext", bytes.toRequestBody(mime.toMediaType()))
                .build()
            val data = graph.api.upload("/uploads/message-image", body)
            // The result is the url field of the upload response. A response that is not an object
            // or has no url throws.
            asObj(data)?.let { s(it, "url") } ?: error("上传没有返回地址")
        }
}
