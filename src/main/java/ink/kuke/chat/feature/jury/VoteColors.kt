/*
 * Gives each vote code a fixed Compose color, looked up through of().
 */
package ink.kuke.chat.feature.jury

import androidx.compose.ui.graphics.Color

/**
 * 投票 → 颜色映射。
 */
object VoteColors {
    val None = Color(0xFF0D8F69)
    val Minor = Color(0xFFC98A00)
    val General = Color(0xFFE0383E)
    val Severe = Color(0xFF8E1B4A)
    val Neutral = Color(0xFF676D7C)

    /**
     * Matching is exact and case-sensitive, so any unlisted code, such as "L1", falls back to
     * Neutral.
     */
    fun of(vote: String): Color = when (vote) {
        "none" -> None
        "l1" -> Minor
        "l2" -> General
        "l3" -> Severe
        else -> Neutral
    }
}
