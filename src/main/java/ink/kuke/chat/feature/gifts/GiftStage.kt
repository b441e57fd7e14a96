package ink.kuke.chat.feature.gifts

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 全屏演播队列。
 * - tier >= 2 进队列依次播放。
 * - 队列上限 6，过多则丢新的。
 * - 同一 [GiftEffect.id] 去重：已在队列中的不再入队。
 * - motionless 时不占屏。
 */
class GiftStage(private val motion: Boolean) {
  internal val queue = mutableStateListOf<GiftEffect>()

  /** 当前在演的特效（队首）。 */
  internal val current: GiftEffect? get() = queue.firstOrNull()

  fun play(effect: GiftEffect) {
    // 同步登记"刚演过"。
    Gifts.markFresh(effect.id)
    // New effects are dropped, not queued, once six are waiting, so the queue never grows past
    // six.
    if (!motion || effect.tier < 2 || queue.size >= 6) return
    if (queue.any { it.id == effect.id }) return // 同 id 已在队列/播放中：去重
    queue.add(effect)
  }

  internal fun finish(id: Long) { queue.removeAll { it.id == id } }
}
