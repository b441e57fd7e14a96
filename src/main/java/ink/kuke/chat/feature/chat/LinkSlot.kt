/*
 * Holds one link preview's fetch state: Loading while in flight, Ready with its value, or Failed
 * stamped with elapsed time.
 */
package ink.kuke.chat.feature.chat

import android.os.SystemClock

/** 链接卡片数据的加载槽位（Loading→Ready/Failed）。 */
sealed interface LinkSlot<out T> {
    data object Loading : LinkSlot<Nothing>
    data class Ready<T>(val value: T) : LinkSlot<T>

    /** [at]=失败时 elapsedRealtime；[LinkPreviews] 用它做 TTL 节流。 */
    data class Failed(val at: Long = SystemClock.elapsedRealtime()) : LinkSlot<Nothing>
}
