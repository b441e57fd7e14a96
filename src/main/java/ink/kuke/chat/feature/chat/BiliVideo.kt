package ink.kuke.chat.feature.chat

/** 一个 bilibili 视频的公开信息。 */
data class BiliVideo(
    val bvid: String,
    val title: String,
    val cover: String?,
    val ownerName: String?,
    val duration: Int,
    val views: Int,
    val url: String,
)
