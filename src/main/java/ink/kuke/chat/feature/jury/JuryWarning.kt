package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/** 陪审团警告。 */
@Serializable
data class JuryWarning(
    val code: String = "",
    val message: String = "",
)
