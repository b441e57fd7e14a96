/*
 * A serializable skill whose level falls back to "skilled" when absent.
 */
package ink.kuke.chat.feature.teamup

import kotlinx.serialization.Serializable

@Serializable
data class SkillItem(
    val skill: String,
    val level: String = "skilled",
)
