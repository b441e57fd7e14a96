package ink.kuke.chat.feature.chat

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.feed.CcwCreation
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 链接卡预览数据缓存：同一 key 只拉一次（失败超过 TTL 后才重拉）。以单例 scope 发起协程，**不随任何
 * 屏生命周期取消**——卡片再次需要时直接命中本缓存。
 */
object LinkPreviews {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the others; map writes resume on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val ccw = mutableStateMapOf<String, LinkSlot<CcwCreation>>()
    val bili = mutableStateMapOf<String, LinkSlot<BiliVideo>>()

    // Failed 重试节流：slot.at=失败时的 elapsedRealtime；TTL 内不重拉
    const val FAILURE_TTL_MS = 2 * 60_000L

    /**
     * Only a missing slot or a Failed slot at least FAILURE_TTL_MS old refetches; Loading and
     * Ready never do.
     */
    private fun <T> needsFetch(slot: LinkSlot<T>?): Boolean =
        slot == null ||
            (slot is LinkSlot.Failed && SystemClock.elapsedRealtime() - slot.at >= FAILURE_TTL_MS)

    fun ensureCcw(graph: AppGraph, ref: CcwLinkRef) {
        val key = ref.key
        if (!needsFetch(ccw[key])) return
        // Marked Loading before launching, so repeat calls during the fetch return early instead
        // of launching again.
        ccw[key] = LinkSlot.Loading
        scope.launch {
            ccw[key] = try {
                // A null accessKey adds no query string.
                val q = ref.accessKey?.let { "?accessKey=" + URLEncoder.encode(it, "UTF-8") } ?: ""
                val resp =
                    kcJson.decodeFromJsonElement(CcwCreation.serializer(), graph.api.get("/ccw/creations/${ref.oid}$q"))
                // A blank title counts as failure and is retried after the TTL.
                if (resp.title.isNotBlank()) LinkSlot.Ready(resp) else LinkSlot.Failed()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                LinkSlot.Failed()
            }
        }
    }

    fun ensureBili(graph: AppGraph, url: String) {
        if (!needsFetch(bili[url])) return
        bili[url] = LinkSlot.Loading
        scope.launch {
            bili[url] = try {
                val q = URLEncoder.encode(url, "UTF-8")
                val o = asObj(graph.api.get("/link-preview/bilibili?url=$q"))
                val bvid = if (o != null) s(o, "bvid") else null
                val title = if (o != null) s(o, "title") else null
                // Both bvid and title are required; the other fields fall back to defaults.
                if (o == null || bvid.isNullOrBlank() || title.isNullOrBlank()) {
                    LinkSlot.Failed()
                } else {
                    // A missing or non-http url falls back to the video page built from bvid.
                    LinkSlot.Ready(
                        BiliVideo(
                            bvid = bvid,
                            title = title,
                            cover = s(o, "cover"),
                            ownerName = s(o, "owner_name")?.ifBlank { null },
                            duration = i(o, "duration") ?: 0,
                            views = i(o, "views") ?: 0,
                            url = s(o, "url")?.takeIf { it.startsWith("http") }
                                ?: "https://www.bilibili.com/video/$bvid",
                        ),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                LinkSlot.Failed()
            }
        }
    }
}
