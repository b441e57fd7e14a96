/*
 * Plain JUnit checks, with no Android runner, of two parsers. normalizeCreationOid is checked
 * together with CreationOidPattern. parseBoard turns a leaderboard JSON reply into rows with
 * fallbacks.
 */
package ink.kuke.chat.feature.group

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupRulesTest {
    /**
     * 24 hex digits, used both inside a link and bare.
     */
    private val oid = "65a1b2c3d4e5f60718293a4b"

    @Test
    fun creationOidIsTakenFromALinkOrKeptAsTyped() {
        // Outer spaces, the path and the query are stripped, and only the 24-digit id is kept.
        assertEquals(oid, normalizeCreationOid("  https://www.ccw.site/detail/$oid?accessKey=x "))
        assertEquals(oid, normalizeCreationOid(oid))
        // Without a 24-digit hex run the trimmed text comes back, and the pattern refuses it.
        assertEquals("abc", normalizeCreationOid(" abc "))
        assertFalse(CreationOidPattern.matches(normalizeCreationOid("abc")))
        // A 24-digit run is still found when other text comes before it.
        assertTrue(CreationOidPattern.matches(normalizeCreationOid("作品 $oid")))
    }

    @Test
    fun leaderboardRowsNeedAUserAndFallBackInOrder() {
        val rows = parseBoard(
            Json.parseToJsonElement(
                """{"items":[
                  {"user_id":7,"nickname":" ","user":{"username":"li","avatar_url":"/a.png"},"level":3,"current_streak":2},
                  {"rank":9},
                  {"user":{"id":8},"total_checkins":5}
                ]}""",
            ),
        )
        // The {"rank":9} item has no user id at all and is dropped. user_id and the nested user.id
        // both count.
        assertEquals(listOf(7L, 8L), rows.map { it.userId })
        // A missing rank follows the row's place in the reply, counting the dropped row too.
        assertEquals(listOf(1, 3), rows.map { it.rank })
        // A blank nickname falls back to the username. With neither, the name becomes 用户 followed
        // by the id.
        assertEquals(listOf("li", "用户 8"), rows.map { it.name })
        assertEquals("/a.png", rows[0].avatarUrl)
        assertEquals(2, rows[0].streak)
        assertEquals(5, rows[1].total)
        // The third item has no level, so it gets 1.
        assertEquals(1, rows[1].level)
    }
}
