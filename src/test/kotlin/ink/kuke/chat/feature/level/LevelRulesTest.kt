/*
 * Checks the pure level helpers: how a level splits into icon counts, and how days, minutes and
 * ranks are worded.
 */
package ink.kuke.chat.feature.level

import org.junit.Assert.assertEquals
import org.junit.Test

/** How levels split into icons and how the level pages word days, minutes and ranks. */
class LevelRulesTest {
    @Test
    fun levelSplitsIntoCrownsSunsMoonsAndStars() {
        // 87 = 64 + 16 + 4 + 3 splits into 1 crown (64), 1 sun (16), 1 moon (4) and 3 stars.
        assertEquals(
            listOf(LevelIconKind.Crown to 1, LevelIconKind.Sun to 1, LevelIconKind.Moon to 1, LevelIconKind.Star to 3),
            splitLevel(64 + 16 + 4 + 3).map { it.kind to it.count },
        )
        // 32 is two suns, and a negative level gives no parts at all.
        assertEquals("2 太阳", describeParts(splitLevel(32)))
        assertEquals(emptyList<LevelPart>(), splitLevel(-5))
    }

    @Test
    fun daysMinutesAndRanksAreWorded() {
        // 5.96 rounds to a whole 6, printed without decimals; 6.6 keeps one decimal place.
        assertEquals("6", formatDays(5.96))
        assertEquals("6.6", formatDays(6.6))
        // 87 minutes reads as 1 hour 27 minutes, and a negative value is shown as 0 minutes.
        assertEquals("1 小时 27 分", formatMinutes(87.0))
        assertEquals("0 分钟", formatMinutes(-3.0))
        // Ranks get thousands separators, and rank 0 reads as a dash.
        assertEquals("第 1,024 名", formatRank(1024))
        assertEquals("—", formatRank(0))
        assertEquals("7/23", formatDayLabel("2026-07-23T10:00"))
    }
}
