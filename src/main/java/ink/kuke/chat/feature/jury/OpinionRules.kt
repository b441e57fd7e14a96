package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 评审团动议意见的规则：[maxLength] 为意见长度上限（缺省 500），[reportReasons] 为举报原因列表（缺省空列表）。
 */
@Serializable
data class OpinionRules(
    @SerialName("max_length") val maxLength: Int = 500,
    @SerialName("report_reasons") val reportReasons: List<String> = emptyList(),
)
