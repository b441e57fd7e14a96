package ink.kuke.chat.feature.feed

/**
 * 动态页的分区：好友动态 / 动态广场 / 我的空间 / 大佬入住。[label] 为显示名，
 * [scope] 为拉取时的范围参数，「大佬入住」没有（null）。
 */
enum class FeedSection(val label: String, val scope: String?) {
    Friends("好友动态", "friends"),
    Square("动态广场", "square"),
    Mine("我的空间", "mine"),
    /**
     * Only this section has no scope, so readers must handle null.
     */
    Creators("大佬入住", null),
}
