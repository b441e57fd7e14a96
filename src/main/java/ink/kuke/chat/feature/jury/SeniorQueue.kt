package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/** Queue counts: panel cases vs appeals. */
@Serializable
data class SeniorQueue(val panel: Int = 0, val appeals: Int = 0)
