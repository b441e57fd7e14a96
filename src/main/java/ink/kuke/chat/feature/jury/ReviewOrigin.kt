package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 陪审团原始记录：投票汇总 + 各陪审员意见 */
@Serializable
data class ReviewOrigin(
    val tally: JsonObject? = null,
    val opinions: List<Opinion> = emptyList(),
)
