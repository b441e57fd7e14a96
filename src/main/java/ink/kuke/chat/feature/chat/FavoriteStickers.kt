/*
 * Turns picked images into favorite stickers and keeps one shared, observable copy of the
 * favorites list. Each batch add uploads the images one at a time, registers each one with the
 * server, then reloads the list. Deletes and reorders hold a mutex so that only one such write
 * runs at a time, and each updates items locally. moveToFront builds a full ordering and passes it
 * to reorder.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.FileNotFoundException
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.core.net.ApiException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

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
    // Each image's failure is recorded here and the loop moves on, so one bad image does not stop
    // the rest.
    val errors = mutableListOf<String>()
    uris.forEachIndexed { i, uri ->
        onProgress("正在添加 ${i + 1}/${uris.size}")
        runCatching {
            checkStickerSource(context, uri)
            val sourceUrl = uploadMessageImage(graph, context, uri)
            graph.api.post(
                "/stickers/favorites",
                kotlinx.serialization.json.buildJsonObject { put("source_url", sourceUrl) },
            )
        }.onFailure { errors += "第 ${i + 1} 张：${it.userMessage().ifBlank { "添加失败" }}" }
    }
    // A failed refresh is ignored, because the summary only reports the uploads themselves.
    runCatching { FavoriteStickers.load(graph) }
    // Worked example: with 5 images and 2 errors, ok is 3 and the result is "已添加 3 个，2 个失败：…".
    // Only the first three failure reasons are quoted.
    val ok = uris.size - errors.size
    return when {
        errors.isEmpty() -> "已添加 $ok 个表情"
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
    // The result is -1 both when the size is within the limit and when no descriptor is returned,
    // so only a known length over 3 MB leads to the error.
    val aboveLimit = context.contentResolver.openAssetFileDescriptor(uri, "r")
        ?.use { if (it.length > sizeLimit) it.length else -1L } ?: -1L
    when {
        aboveLimit > 0 ->
            error("动图超过 3MB，发不了")
    }
}

/** 收藏贴纸集合（/stickers/favorites），跨入口共享的一份内存状态。 */
object FavoriteStickers {
    const val ORDER_MISMATCH = "sticker_order_mismatch"

    /**
     * Null means the list has not been loaded or has been cleared. The setter is private, so the
     * list changes only through this object's methods.
     */
    var items by mutableStateOf<List<FavoriteSticker>?>(null)
        private set

    // 远程写串行化。
    private val writes = Mutex()

    /** 统一解析：扁平数组或 {items} 包络。 */
    private fun parse(el: JsonElement): List<FavoriteSticker> {
        // Accepts either a bare array or an object with an "items" array, and returns an empty
        // list for any other shape. Entries without asset_id or url are dropped.
        val arr = el.asArr() ?: el.asObj()?.get("items")?.asArr() ?: return emptyList()
        return arr.mapNotNull { e ->
            val o = e.asObj() ?: return@mapNotNull null
            FavoriteSticker(
                o.l("asset_id") ?: return@mapNotNull null,
                o.s("url") ?: return@mapNotNull null,
                o.s("content_type"),
            )
        }
    }

    suspend fun load(graph: AppGraph): List<FavoriteSticker> {
        val list = parse(graph.api.get("/stickers/favorites"))
        items = list
        return list
    }

    /** 添加。 */
    suspend fun add(graph: AppGraph, sourceUrl: String) {
        writes.withLock {
            graph.api.post("/stickers/favorites", buildJsonObject { put("source_url", sourceUrl) })
        }
        // The reload runs after the lock is released.
        runCatching { load(graph) } // 刷新失败不连累已成功的添加
    }

    /** 移除：单个走 DELETE，多个走 batch-delete；本地即删即反映。返回移除条数。 */
    suspend fun delete(graph: AppGraph, ids: Collection<Long>): Int = writes.withLock {
        if (ids.isEmpty()) return@withLock 0 // 空集不发请求
        val removed = if (ids.size == 1) {
            graph.api.delete("/stickers/favorites/${ids.first()}")
            1
        } else {
            val res = graph.api.post(
                "/stickers/favorites/batch-delete",
                buildJsonObject { put("asset_ids", idArray(ids)) },
            )
            // If the batch reply has no "removed" field, the count falls back to the number of ids
            // requested.
            res.asObj()?.i("removed") ?: ids.size
        }
        val gone = ids.toSet()
        // Local removal uses the requested ids, whatever count the server reports.
        items = items?.filterNot { it.assetId in gone }
        removed
    }

    /**
     * 远程排序：先乐观应用本地序再 PUT。
     * 失败时回滚；服务端判 sticker_order_mismatch 时重新拉取远程序，异常照常抛出。
     */
    suspend fun reorder(graph: AppGraph, ids: List<Long>): Unit = writes.withLock {
        val previous = items
        val byId = previous.orEmpty().associateBy { it.assetId }
        // 乐观就地重排：保持本视图 URL。
        if (ids.size == byId.size && ids.all { it in byId }) {
            items = ids.map { byId.getValue(it) }
        }
        try {
            val res = graph.api.put(
                "/stickers/favorites/order",
                buildJsonObject { put("asset_ids", idArray(ids)) },
            )
            // An empty parsed reply for a non-empty request keeps the optimistic order.
            parse(res).let { if (it.isNotEmpty() || ids.isEmpty()) items = it }
        } catch (e: Exception) {
            // 回滚到进入前的状态——排序失败不能把集合留在过期视图上。
            items = previous
            if (e is ApiException && e.code == ORDER_MISMATCH) {
                runCatching { load(graph) } // 刷新出错也不掩盖原 mismatch
            }
            // Rethrown even after the rollback and reload, so the caller still sees the failure.
            throw e
        }
    }

    /**
     * 顶置收藏：以当前集合（无则先拉取）为准，选中的保持相对序移到最前，
     * 经 reorder 下发完整排列。已在最前时不写。
     */
    suspend fun moveToFront(graph: AppGraph, ids: Collection<Long>) {
        // Example: with current [a, b, c] and ids {c}, next is [c, a, b]. With ids {a}, next
        // equals current, so nothing is written.
        val current = items ?: load(graph)
        val pinned = ids.toSet()
        val next = current.filter { it.assetId in pinned } + current.filterNot { it.assetId in pinned }
        if (next == current) return
        reorder(graph, next.map { it.assetId })
    }

    /** 清空内存状态。 */
    fun clear() {
        items = null
    }

    private fun idArray(ids: Collection<Long>): JsonArray =
        JsonArray(ids.map { JsonPrimitive(it) })
}
