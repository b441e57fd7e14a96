package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/** 各档位陪审数。 */
@Serializable
data class JurorCounts(
    val total: Int = 0,
    val trainee: Int = 0,
    val regular: Int = 0,
    val senior: Int = 0,
)
