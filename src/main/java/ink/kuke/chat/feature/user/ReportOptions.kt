/*
 * Report form settings; when fields are missing from serialized input, the reason list defaults to
 * empty and the minimum details length to 10.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportOptions(
    val reasons: List<ReportReason> = emptyList(),
    // 详情描述的最小长度
    @SerialName("details_min_length") val detailsMinLength: Int = 10,
)
