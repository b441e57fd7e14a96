/*
 * Covariant load state: Loading and Failed are typed Nothing, so they fit any Load<T>.
 */
package ink.kuke.chat.feature.settings

/** 载入态：加载中 / 已获取(Ready 永远持有数据) / 失败(仅在「从未成功过」时出现) */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ready<T>(val data: T) : Load<T>
    data class Failed(val message: String) : Load<Nothing>
}
