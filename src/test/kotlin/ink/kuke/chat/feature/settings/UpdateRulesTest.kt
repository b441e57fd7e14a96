/*
 * Checks AppUpdater's pure helpers for comparing versions and formatting sizes and dates, plus
 * formatIp's cleanup of login addresses.
 */
package ink.kuke.chat.feature.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    @Test
    fun versionsCompareBySegmentNumbers() {
        // Segments compare as numbers, so 10 beats 9, and 2.1 beats 2.0.99.
        assertTrue(AppUpdater.compare("2.0.10", "2.0.9") > 0)
        assertTrue(AppUpdater.compare("2.1", "2.0.99") > 0)
        // The leading "v" is ignored and a missing segment counts as zero.
        assertEquals(0, AppUpdater.compare("v1.2", "1.2.0"))
        assertTrue(AppUpdater.compare("1.2.0-beta", "1.2.1") < 0)
    }

    @Test
    fun sizesAndDatesForTheDialog() {
        assertEquals("512 B", AppUpdater.humanSize(512))
        assertEquals("1.5 KB", AppUpdater.humanSize(1536))
        assertEquals("12.0 MB", AppUpdater.humanSize(12L * 1024 * 1024))
        assertEquals("2024-01-02", AppUpdater.shortDate("2024-01-01T16:30:00Z"))
        assertNull(AppUpdater.shortDate("不是时间"))
    }

    @Test
    fun loginIpIsCleanedForDisplay() {
        // The IPv4-mapped prefix, the brackets and the zone suffix are removed; blank or null
        // gives the unknown label.
        assertEquals("1.2.3.4", formatIp("::ffff:1.2.3.4"))
        assertEquals("fe80::1", formatIp("[fe80::1%wlan0]"))
        assertEquals("未知", formatIp("  "))
        assertEquals("未知", formatIp(null))
    }
}
