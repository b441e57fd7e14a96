package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 投票台来源：可空的原因 [reason] 与计票 [tally]，以及意见列表 [opinions]（缺省空列表）。
 */
@Serializable
data class PanelOrigin(
    val reason: String? = null,
    @SerialName("tally") val tally: JsonObject? = null,
    val opinions: List<Opinion> = emptyList(),
)
