/*
 * Serializable reward holding RewardItem entries; absent fields decode to zero or empty defaults.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class Reward(
  val points: Int = 0,
  val total: Int = 0,
  val items: List<RewardItem> = emptyList(),
)
