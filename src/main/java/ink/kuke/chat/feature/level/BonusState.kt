package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

/** Serializable state of a single bonus, identified by [key]. */
@Serializable
data class BonusState(
    val key: String = "",
    val earned: Boolean = false,
    val days: Double = 0.0,
    val current: Double? = null,
    val target: Double? = null,
)
