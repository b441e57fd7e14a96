/*
 * Pure checks of the teamup helpers: the countdown format, pulling ccw work links out of an intro,
 * plain intro text, and grouping comments into threads.
 */
package ink.kuke.chat.feature.teamup

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the square, the editor and a card's page rest on. */
class TeamupRulesTest {
    @Test
    fun theCountdownShowsDaysThenHoursAndMinutes() {
        // 3 days plus 3600 seconds shows the days, then hh:mm. Under a day only hh:mm shows, and
        // negative values clamp to 00:00.
        assertEquals("3 天 01:00", countdown(3 * 86_400L + 3_600))
        assertEquals("00:59", countdown(3_599))
        assertEquals("00:00", countdown(-5))
    }

    @Test
    fun ccwLinksBecomeWorksAndLeaveTheIntro() {
        val a = "0123456789abcdef01234567"
        val text = "我的作品 https://www.ccw.site/detail/$a 和 http://ccw.site/detail/${a.uppercase()}?accessKey=k1 再来 " +
            "https://www.ccw.site/detail/$a"
        // The same work with and without a key counts twice; a repeat of one of them does not.
        assertEquals(listOf(CcwRef(a, null), CcwRef(a, "k1")), extractCcwRefs(text, 6))
        // The second argument caps how many refs come back; an upper-cased id comes back
        // lower-cased.
        assertEquals(1, extractCcwRefs(text, 1).size)
        assertEquals("https://www.ccw.site/detail/$a?accessKey=k1", ccwWorkUrl(CcwRef(a, "k1")))
        assertEquals("我的作品 和 再来", stripCcwLinks(text))
        assertEquals("标题\n见 链接", introPlain("# 标题\n见 [链接](https://x.example) ![图](a.png)"))
    }

    @Test
    fun commentsGatherUnderTheirFirstMessageInTimeOrder() {
        fun c(id: Long, parent: Long?, at: String) = TeamupComment(id, parentId = parent, createdAt = at)
        val threads = buildTeamupThreads(listOf(
            c(1, null, "2024-05-01T10:00:00Z"), c(2, null, "2024-05-01T09:00:00Z"),
            c(3, 1, "2024-05-01T11:00:00Z"), c(4, 3, "2024-05-01T10:30:00Z"),
        ))
        assertEquals(listOf(2L, 1L), threads.map { it.root.id })
        // Comment 4 answers 3, yet both sit under root 1, ordered by time: 4 at 10:30 before 3 at
        // 11:00.
        assertEquals(listOf(4L, 3L), threads[1].replies.map { it.id })
    }
}
