/*
 * Holds a hall's length limits, posting and voting settings, guidelines and report reasons as one
 * serializable value.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding {} yields limits 60, 5000, 1000, 0 and 7.
 */
@Serializable
data class HallRules(
    @SerialName("title_max") val titleMax: Int = 60,
    @SerialName("content_max") val contentMax: Int = 5000,
    @SerialName("comment_max") val commentMax: Int = 1000,
    @SerialName("posts_per_day") val postsPerDay: Int = 0,
    @SerialName("vote_days") val voteDays: Int = 7,
    val guidelines: String = "",
    // 举报理由列表；缺省为空
    @SerialName("report_reasons") val reportReasons: List<String> = emptyList(),
)
