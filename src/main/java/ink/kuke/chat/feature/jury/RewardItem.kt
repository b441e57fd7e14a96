/*
 * Serializable entry in a Reward's items list; absent fields decode to empty strings or zero.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class RewardItem(
  val kind: String = "",
  val points: Int = 0,
  val label: String = "",
)
