package ink.kuke.chat.feature.bots

import kotlinx.serialization.Serializable

/** 星级分布桶。 */
@Serializable
data class BotRatingBucket(val rating: Int = 0, val count: Int = 0)
