package ink.kuke.chat.feature.chat

/**
 * 表情收藏库里的一张图。
 *
 * @property assetId 资源 id。
 * @property url     图片 URL。
 * @property contentType MIME，可能为空。
 */
data class FavoriteSticker(
    val assetId: Long,
    val url: String,
    val contentType: String?,
)
