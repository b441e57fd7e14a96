/*
 * Checks that stripForSummary drops markdown marks and joins lines with single spaces, and that
 * dateLabel omits the year only when it matches today's year and yields an empty string for null.
 */
package ink.kuke.chat.feature.space

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class AnnouncementTextTest {
    @Test
    fun summaryDropsMarkdownAndFoldsLines() {
        assertEquals("标题 一段 加粗 的话 链接", stripForSummary("# 标题\n\n一段 **加粗** 的话\n[链接](https://x.example)"))
    }

    @Test
    fun datesCarryTheYearOnlyWhenItDiffers() {
        val today = LocalDate.of(2024, 6, 1)
        assertEquals("3月5日", dateLabel("2024-03-05T12:00:00", today))
        assertEquals("2023年3月5日", dateLabel("2023-03-05T12:00:00", today))
        assertEquals("", dateLabel(null, today))
    }
}
