package ink.kuke.chat.feature.feed

/** Like state and like count after a like action. */
data class LikeResult(
    val liked: Boolean,
    val count: Int,
)
