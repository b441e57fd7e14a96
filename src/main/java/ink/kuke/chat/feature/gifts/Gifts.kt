/*
 * Process-wide gift state: a catalog cached for 60s, a recipient charm map, a counter bumped per
 * absorbed record, recent effect ids and known owned skus. GiftStage.play marks ids fresh so that
 * isFresh can spot effects shown on this device within 4s. reset clears the caches but leaves tick
 * and meId as they are.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 礼物模块的共享状态：目录、用户魅力缓存、礼物墙"刷新触发"、我的 id。 */
object Gifts {
  private val _catalog = MutableStateFlow<GiftCatalog?>(null)
  val catalog: StateFlow<GiftCatalog?> = _catalog.asStateFlow()
  /**
   * Time of the last successful fetch; 0 makes the TTL check fail.
   */
  private var catalogAt = 0L

  /** 收礼人魅力缓存：userId → charm。 */
  private val _charm = MutableStateFlow<Map<Long, Int?>>(emptyMap())
  val charm: StateFlow<Map<Long, Int?>> = _charm.asStateFlow()

  /** 每次 absorb 时自增，用于触发礼物墙刷新。 */
  private val _tick = MutableStateFlow(0)
  val tick: StateFlow<Int> = _tick.asStateFlow()

  var meId: Long? by mutableStateOf(null)

  /**
   * 最近在本设备演播过的特效 id → 演播时刻。超过 20s 的条目在 markFresh 时清理；
   * isFresh 只认 4s 内的记录。
   */
  private val fresh = HashMap<Long, Long>()
  fun markFresh(id: Long) {
    val now = System.currentTimeMillis()
    // Pruning on each insert keeps only ids marked in the last 20s.
    fresh.entries.removeAll { now - it.value > 20_000L }
    fresh[id] = now
  }
  fun isFresh(id: Long): Boolean {
    val at = fresh[id] ?: return false
    // An id marked at 1000 ms is fresh through 4999 ms and not from 5000 ms.
    return System.currentTimeMillis() - at < 4_000L
  }

  /** 本进程内已知的收礼人拥有的道具：userId → sku 集合。 */
  private val ownedByRecipient = HashMap<Long, MutableSet<String>>()
  fun noteOwned(userId: Long, sku: String) {
    ownedByRecipient.getOrPut(userId) { mutableSetOf() }.add(sku)
  }
  fun knownOwned(userId: Long, sku: String): Boolean = ownedByRecipient[userId]?.contains(sku) == true

  /** 按 60s TTL 拉取目录（force 时强刷）。拉取失败时返回已缓存的目录（可能为 null）。 */
  suspend fun ensureCatalog(graph: AppGraph, force: Boolean = false): GiftCatalog? {
    val now = System.currentTimeMillis()
    val cached = _catalog.value
    // A null cache or force always refetches.
    if (cached != null && !force && now - catalogAt < 60_000) return cached
    return runCatching {
      val c = GiftsApi(graph.api).catalog()
      catalogAt = now
      _catalog.value = c
      c
    }.getOrElse { _catalog.value }
  }

  /** 从推送 record 更新收礼人魅力缓存 + 触发礼物墙刷新。 */
  fun absorb(record: GiftRecord?) {
    val to = record?.toUser
    // A null record or null charm skips the map but still bumps tick.
    if (to?.charm != null) _charm.update { it + (to.id to to.charm) }
    _tick.update { it + 1 }
  }

  /** 重置（登出）。 */
  fun reset() {
    _catalog.value = null; catalogAt = 0
    _charm.value = emptyMap()
    fresh.clear()
    ownedByRecipient.clear()
  }
}
