/*
 * Serializable key, label and level record; absent fields decode to empty strings or zero.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class RuleCategory(
  val key: String = "",
  val label: String = "",
  val level: Int = 0,
)
