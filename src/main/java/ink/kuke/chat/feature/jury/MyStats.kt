package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 评审的个人统计，字段缺省时取 0 或 null。
 */
@Serializable
data class MyStats(
    @SerialName("votes_total")     val votesTotal: Int = 0,
    @SerialName("votes_settled")   val votesSettled: Int = 0,     // 已决议评审数
    @SerialName("votes_agreed")    val votesAgreed: Int = 0,      // 与多数一致票数
    @SerialName("agreement_rate")  val agreementRate: Double? = null,
    @SerialName("golden_total")    val goldenTotal: Int = 0,      // 黄金题作答数
    @SerialName("golden_correct")  val goldenCorrect: Int = 0,    // 黄金题答对数
    @SerialName("golden_rate")     val goldenRate: Double? = null,
    @SerialName("abstain_total")   val abstainTotal: Int = 0,     // 弃权票数
    @SerialName("abstain_rate")    val abstainRate: Double? = null,
    @SerialName("opinions_total")  val opinionsTotal: Int = 0,    // 意见条数
    @SerialName("likes_received")  val likesReceived: Int = 0,    // 收到的点赞数
)
