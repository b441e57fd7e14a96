/*
 * Unit-tests the gift send sheet's pure helpers: parseCatalog, which turns catalogue JSON into
 * sorted gifts and limits, and describeSendGiftError, which maps a failed send to a message, along
 * with verifiedBalance read from an error's detail.
 */
package ink.kuke.chat.feature.gifts

import ink.kuke.chat.core.net.ApiException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The catalogue the send sheet offers and the words it gives for a refused send. */
class GiftRulesTest {
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun catalogueKeepsPricedActiveGiftsInSortOrderWithSafeLimits() {
        // Kept: a (sort 1) and b (sort 2). Dropped: free with price 0, off marked inactive, and
        // the entry with an empty key.
        val c = parseCatalog(json("""{"gifts":[
            {"key":"b","name":"B","price":5,"sort":2},{"key":"a","name":"A","price":1,"sort":1},
            {"key":"free","price":0},{"key":"off","price":3,"is_active":false},{"key":"","price":9}],
            "limits":{"message_max":0,"count_max":10}}"""))
        assertEquals(listOf("a", "b"), c.gifts.map { it.key })
        // A catalogue that does not say it is enabled is off; a zero limit falls back to the default.
        assertFalse(c.enabled)
        // message_max 0 becomes 60, count_max 10 stays as it is, and the absent daily limit
        // becomes 200.
        assertEquals(GiftLimits(messageMax = 60, countMax = 10, dailySendLimit = 200), c.limits)
    }

    @Test
    fun refusedSendsAreWordedByTheirCode() {
        fun err(status: Int, code: String?, detail: String? = null) =
            ApiException(status, code, "原文", detail?.let { json(it) as JsonObject })
        // A shortfall of 12.6 is rounded up to 13.
        assertEquals("金币不够，还差 13 个。", describeSendGiftError(err(402, "insufficient_balance", """{"shortfall":12.6}"""), "Bob").second)
        assertEquals("金币不够。", describeSendGiftError(err(402, "insufficient_balance", """{"shortfall":0}"""), "Bob").second)
        assertEquals("还没有绑定 CCW 账号，绑定后才能送礼物。", describeSendGiftError(err(409, "ccw_not_bound"), "Bob").second)
        assertEquals("Bob 已经永久拥有这件装扮了，换一件送吧。", describeSendGiftError(err(409, "recipient_owns"), "Bob").second)
        // A 502 tells the user the server failed and no coins were taken.
        assertEquals("服务器开小差了，稍后再试。这次没有扣币。", describeSendGiftError(err(502, "boom"), "Bob").second)
        // An unknown status and code fall back to the exception's own message.
        assertEquals("原文", describeSendGiftError(err(418, "other"), "Bob").second)
        // A failure that is not an API error yields no first value.
        assertNull(describeSendGiftError(IllegalStateException("x"), "Bob").first)
        // The balance is read from the error's detail object.
        assertEquals(1250.0, err(402, "insufficient_balance", """{"balance":1250}""").verifiedBalance()!!, 0.0)
    }
}
