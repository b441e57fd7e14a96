package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 裁决效率概览。median_hours 与各率可为 null;全部字段带默认值,缺失字段按默认解析。

@Serializable
data class JuryOverview(
    val jurors: JurorCounts = JurorCounts(),
    val backlog: Backlog = Backlog(),
    val settled: Settled = Settled(),
    @SerialName("window_days") val windowDays: Int = 30,
    val sample: Int = 0,
    @SerialName("sample_enough") val sampleEnough: Boolean = false,
    @SerialName("median_hours") val medianHours: Double? = null,
    @SerialName("consensus_rate") val consensusRate: Double? = null,
    @SerialName("violation_rate") val violationRate: Double? = null,
    @SerialName("overturn_rate") val overturnRate: Double? = null,
)
