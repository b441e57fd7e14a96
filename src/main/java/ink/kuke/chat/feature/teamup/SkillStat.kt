package ink.kuke.chat.feature.teamup

import kotlinx.serialization.Serializable

/** A skill together with its count. */
@Serializable
data class SkillStat(val skill: String, val count: Int = 0)
