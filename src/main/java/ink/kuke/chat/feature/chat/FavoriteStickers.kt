package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.FileNotFoundException

/** 单次多选上限。 */
const val STICKER_PICK_MAX = 20

/**
 * 把所选图片批量收藏为表情（串行上传→登记；逐张上报进度）。
 *
 * 上传走 [uploadMessageImage]，之后刷新 [FavoriteStickers] 库。
 * 失败逐张收集、不中断后续；返回给用户的一行汇总（成功数 + 失败原因样例）。
 */
suspend fun addFavoriteStickers(
    graph: AppGraph,
    context: Context,
    uris: List<Uri>,
    onProgress: (String) -> Unit,
): String {
    val errors = mutableListOf<String>()
    uris.forEachIndexed { i, uri ->
        onProgress("正在添加 ${i + 1}/${uris.size}")
        // A failure is recorded and the loop moves on to the next picture.
        runCatching {
            checkStickerSource(context, uri)
            val sourceUrl = uploadMessageImage(graph, context, uri)
            graph.api.post(
                "/stickers/favorites",
                kotlinx.serialization.json.buildJsonObject { put("source_url", sourceUrl) },
            )
        }.onFailure { errors += "第 ${i + 1} 张：${it.userMessage().ifBlank { "添加失败" }}" }
    }
    // A refresh failure is swallowed so the summary is still returned. The refresh runs even when
    // every picture failed.
    runCatching { FavoriteStickers.load(graph) }
    // For example, 5 picked with 2 errors gives 3. An empty list gives "已添加 0 个表情".
    val ok = uris.size - errors.size
    return when {
        errors.isEmpty() -> "已添加 $ok 个表情"
        // At most three failure reasons are quoted.
        ok == 0 -> "添加失败：${errors.take(3).joinToString("；")}"
        else -> "已添加 $ok 个，${errors.size} 个失败：${errors.take(3).joinToString("；")}"
    }
}

/**
 * 动图按 AssetFileDescriptor 给出的长度检查，超过 3MB 抛 IllegalStateException；
 * 读不出长度则放行。非动图不做检查。
 */
@Throws(FileNotFoundException::class)
fun checkStickerSource(context: Context, uri: Uri) {
    if (AnimatedImages.detect(context, uri) == null) return  // 静态图
    val sizeLimit = 3L * 1024 * 1024
    val aboveLimit = context.contentResolver.openAssetFileDescriptor(uri, "r")
        ?.use { if (it.length > sizeLimit) it.length else -1L } ?: -1L
    when {
        aboveLimit > 0 ->
            error("动图超过 3MB，发不了")
    }
}
