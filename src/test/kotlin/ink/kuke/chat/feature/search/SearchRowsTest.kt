/*
 * Checks rowsOf, which turns search hits, ordered newest first, into one flat list of day headers
 * and hit rows.
 */
package ink.kuke.chat.feature.search

import ink.kuke.chat.core.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchRowsTest {
    private fun hit(id: Long, createdAt: String) =
        SearchHit(Message(id = id, conversationId = 1, createdAt = createdAt), null, "text", "x", emptyList())

    @Test
    fun hitsGetADayHeaderWheneverTheDayChangesAndUnreadableTimesShareOneHeader() {
        val rows = rowsOf(
            listOf(
                hit(3, "2024-05-02T11:20:00"),
                hit(2, "2024-05-02T11:00:00"),
                hit(1, "2024-04-30T11:00:00"),
                hit(0, ""),
            ),
        )
        // Two hits share the first day, one hit is on another day, and one has an empty time. That
        // gives H, 3, 2, H, 1, H(更早), 0: three headers and four hits, 7 rows.
        assertEquals(7, rows.size)
        assertTrue(rows[0] is ChatSearchRow.Header)
        assertEquals(listOf(3L, 2L), rows.subList(1, 3).map { (it as ChatSearchRow.Hit).hit.message.id })
        assertTrue(rows[3] is ChatSearchRow.Header)
        assertEquals(ChatSearchRow.Header("更早"), rows[5])
    }
}
