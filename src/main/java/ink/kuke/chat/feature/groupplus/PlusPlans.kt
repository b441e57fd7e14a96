/*
 * Serializable plan settings, read from snake_case keys, where any key missing from the input
 * falls back to the default shown.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * fileMaxBytes defaults to 100 × 1024 × 1024 = 104,857,600 bytes, and fileTtlOptionsHours defaults
 * to 24, 168 and 720 hours, that is 1, 7 and 30 days.
 */
@Serializable
data class PlusPlans(
    val enabled: Boolean = true,
    @SerialName("year_months_paid") val yearMonthsPaid: Int = 10,
    @SerialName("month_days") val monthDays: Int = 30,
    @SerialName("year_days") val yearDays: Int = 365,
    @SerialName("file_max_bytes") val fileMaxBytes: Long = 100L * 1024 * 1024,
    @SerialName("file_temp_ttl_hours") val fileTempTtlHours: Int = 24,
    @SerialName("file_ttl_options_hours") val fileTtlOptionsHours: List<Int> = listOf(24, 168, 720),
    @SerialName("file_grace_days") val fileGraceDays: Int = 30,
    val tiers: List<PlusTierSpec> = emptyList(),
)
