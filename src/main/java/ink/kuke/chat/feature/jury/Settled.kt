package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/** Settled-case counts over 7 days / 30 days / total. */
@Serializable
data class Settled(val d7: Int = 0, val d30: Int = 0, val total: Int = 0)
