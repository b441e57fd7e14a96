package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatRulesTest {
    private fun at(createdAt: String) = Message(id = 1, conversationId = 1, createdAt = createdAt)

    @Test
    fun theTimeLineGapIsTheWholeMinutesBetweenTwoMessagesEitherWayAndZeroWhenATimeIsUnreadable() {
        assertEquals(5L, gapMinutes(at("2024-05-01T10:00:00Z"), at("2024-05-01T10:05:59Z")))
        // Out-of-order neighbours still give a positive gap.
        assertEquals(90L, gapMinutes(at("2024-05-01T11:30:00Z"), at("2024-05-01T10:00:00Z")))
        assertEquals(0L, gapMinutes(at(""), at("2024-05-01T10:00:00Z")))
    }

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun redPacketLimitsAreReadFromLimitsOrTheTopLevelAndMissingOnesFallBack() {
        val nested = parseConfig(json("""{"enabled":false,"sent_today":3,"features":["chain","voice"],"limits":{"max_total":500,"max_count":10}}"""))
        assertEquals(false, nested.enabled)
        assertEquals(3, nested.sentToday)
        assertEquals(setOf("chain", "voice"), nested.features)
        assertEquals(500, nested.limits.maxTotal)
        assertEquals(10, nested.limits.maxCount)
        // Absent limits take the defaults.
        assertEquals(1, nested.limits.minEach)

        val flat = parseConfig(json("""{"max_total":800,"daily_limit":5}"""))
        assertTrue(flat.enabled)
        assertEquals(800, flat.limits.maxTotal)
        assertEquals(5, flat.limits.dailyLimit)

        assertTrue(parseConfig(null).features.isEmpty())
    }
}
