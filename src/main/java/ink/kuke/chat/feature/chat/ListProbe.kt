package ink.kuke.chat.feature.chat

/** 消息列表可见区与加载状态的快照。 */
data class ListProbe(
    val last: Int,
    val first: Int,
    val jumping: Boolean,
    val edge: Long?,
    val loadingNewer: Boolean,
)
