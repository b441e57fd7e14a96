/*
 * Holds the Compose-observable state of the creators list. Each applied page is mirrored into
 * CreatorsCache, so a later instance can show the last list immediately.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 大佬入住状态。
 *
 * 缓存：进程内单例 [CreatorsCache] 持最近一次加载。页面重进先
 *  用旧数据秒显（不走 loading 骨架），再静默刷新。
 */
class CreatorsState {
    val items = mutableStateListOf<CcwCreator>()
    var loading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /** 是否已成功加载过至少一页（回到页面不抖空态） */
    var loaded by mutableStateOf(false)
    var total by mutableStateOf(0)
    var hasMore = false
    /** 回到页面需静默刷新一次（上次加载是缓存快照） */
    var needsRefresh = false

    init {
        // 秒显：进程内已有缓存 → 立刻填充（不走骨架），随后静默刷新一次
        if (CreatorsCache.items.isNotEmpty()) {
            // A non-empty cache makes the new state count as loaded with needsRefresh set. The
            // page then does a reset load without the skeleton.
            items.addAll(CreatorsCache.items); total = CreatorsCache.total; hasMore = CreatorsCache.hasMore
            loaded = true; needsRefresh = true
        }
    }

    fun apply(page: CreatorPage, reset: Boolean) {
        if (reset) items.clear()
        // Drops incoming entries whose id is already listed, so shifted offset pages add no
        // duplicates. For example, existing ids 1–30 and incoming 29–58 add only 31–58.
        val fresh = page.items.filter { c -> items.none { it.id == c.id } }
        items.addAll(fresh); hasMore = page.hasMore; total = page.total; loaded = true
        CreatorsCache.items = items.toList(); CreatorsCache.total = total; CreatorsCache.hasMore = hasMore
    }
}
