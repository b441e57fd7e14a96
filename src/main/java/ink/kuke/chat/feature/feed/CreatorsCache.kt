/*
 * Process-wide mutable holder for the last loaded creator list, its total and more-pages flag.
 */
package ink.kuke.chat.feature.feed

/** 创作者列表的内存缓存 */
internal object CreatorsCache {
    var items: List<CcwCreator> = emptyList()
    var total: Int = 0
    var hasMore: Boolean = false
}
