/*
 * Checks chinaTime: a time with or without Z is read as UTC and printed at UTC+8, so 16:30 becomes
 * 00:30 on the next day. Text it cannot parse comes back unchanged, and null becomes the empty
 * string.
 */
package ink.kuke.chat.feature.settings

import org.junit.Assert.assertEquals
import org.junit.Test

class ChinaTimeTest {
    @Test
    fun printsBeijingTimeAndKeepsWhatItCannotRead() {
        assertEquals("2024-01-02 00:30", chinaTime("2024-01-01T16:30:00Z"))
        assertEquals("2024-01-02 00:30", chinaTime("2024-01-01T16:30:00"))
        assertEquals("明天", chinaTime("明天"))
        assertEquals("", chinaTime(null))
    }
}
