/*
 * Holds red packet limits as plain integers, with no range checks of its own.
 */
package ink.kuke.chat.feature.chat

data class RpLimits(
    val maxTotal: Int,
    val maxCount: Int,
    val minEach: Int,
    val dailyLimit: Int,
    val expireHours: Int,
)
