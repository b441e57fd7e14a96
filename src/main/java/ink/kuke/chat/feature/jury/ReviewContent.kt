package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 被审原文。text 为空 = 该项无文字内容 */
@Serializable
data class ReviewContent(
    val text: String? = null,
    @SerialName("image_count") val imageCount: Int = 0,
)
