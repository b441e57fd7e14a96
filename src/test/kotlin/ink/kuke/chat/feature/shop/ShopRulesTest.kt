/*
 * Checks the shop's pure rules on a fixed two-category overview. These cover moving equipped flags
 * by slot, the per-item font switch, the action shown for each item, expiry labels, and purchase
 * error wording. Every test calls top-level functions on plain values, with no server or screen.
 */
package ink.kuke.chat.feature.shop

import ink.kuke.chat.core.net.ApiException
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The equip rules the shop applies to its cached overview after PUT /shop/equipped. */
class ShopRulesTest {
    /**
     * In the fixture the frame category maps to slot avatar_frame, f1 is equipped there, and the
     * bubble b1 has its font switched off.
     */
    private val shop = ShopOverview(
        categories = listOf(ShopCategory("frame", "头像框", "avatar_frame"), ShopCategory("bubble", "气泡", "bubble")),
        items = listOf(
            ShopItem(1, sku = "f1", category = "frame", owned = true, equipped = true),
            ShopItem(2, sku = "f2", category = "frame", owned = true),
            ShopItem(3, sku = "b1", category = "bubble", owned = true, fontEnabled = false),
        ),
        equipped = mapOf("avatar_frame" to "f1"),
    )

    @Test
    fun equippedFlagsFollowTheSlotOfEachCategory() {
        // f2 takes the frame slot from f1, and a null bubble slot leaves b1 unequipped, giving
        // false, true, false.
        val next = withEquipped(shop, mapOf("avatar_frame" to "f2", "bubble" to null))
        assertEquals(listOf(false, true, false), next.items.map { it.equipped })
        // The slot is looked up through the category's own entry, not taken from the category
        // name.
        assertEquals("avatar_frame", slotOf(shop, "frame"))
        // A category the catalogue doesn't list uses its own name as the slot.
        assertEquals("badge", slotOf(shop, "badge"))
    }

    @Test
    fun fontChoiceTouchesOnlyTheNamedSkuAndClearsBackToOn() {
        // Null clears the choice back to on.
        assertTrue(withFontChoice(shop, "b1", null).items.single { it.sku == "b1" }.fontEnabled)
        // Only f1 changes; f2 keeps its default and b1 keeps its false.
        assertEquals(listOf(false, true, false), withFontChoice(shop, "f1", false).items.map { it.fontEnabled })
    }

    @Test
    fun eachItemShowsWhatCanBeDoneWithIt() {
        val gone = Instant.now().minusSeconds(60).toString()
        // Ownership wins even though the availability date has passed.
        assertEquals(ItemAction.Owned, ShopItem(1, owned = true, availableUntil = gone).action())
        assertEquals(ItemAction.Equipped, ShopItem(1, obtainable = "renew", equipped = true).action())
        // An item that is for sale but past availableUntil is shown as delisted unless isActive is
        // set, as the next line shows.
        assertEquals(ItemAction.Delisted, ShopItem(1, obtainable = "buy", availableUntil = gone).action())
        assertEquals(ItemAction.Buy, ShopItem(1, obtainable = "buy", isActive = true, availableUntil = gone).action())
        assertEquals(ItemAction.Claim, ShopItem(1, obtainable = "level").action())
        // An unlock level with no way to obtain the item reads as level-locked rather than not for
        // sale.
        assertEquals(ItemAction.LevelLocked, ShopItem(1, unlockLevel = 4).action())
        assertEquals(ItemAction.NotForSale, ShopItem(1).action())
        assertTrue(ShopItem(1, obtainable = "renew", durationDays = 7).canRenew())
        // Renewal needs a positive duration.
        assertEquals(false, ShopItem(1, obtainable = "renew", durationDays = 0).canRenew())
    }

    @Test
    fun expiryCountsWholeDaysUpAndWarnsWithinThree() {
        // A fixed now keeps every label independent of the clock.
        val now = 1_000_000_000_000L
        fun at(ms: Long) = Instant.ofEpochMilli(now + ms).toString()
        // Less than a minute left already counts as expired.
        assertEquals("已到期" to true, expiryLabel(at(59_000), now))
        // A day and a minute ahead reads as today; a day and a half reads as 2 days. Both warn,
        // while 5 days does not.
        assertEquals("今天到期" to true, expiryLabel(at(60_000 + 86_400_000), now))
        assertEquals("还剩 2 天" to true, expiryLabel(at(60_000 + 129_600_000), now))
        assertEquals("还剩 5 天" to false, expiryLabel(at(60_000 + 5 * 86_400_000L), now))
        assertNull(expiryLabel("不是时间", now))
    }

    @Test
    fun refusedPurchasesAreWordedByTheirCode() {
        val item = ShopItem(1, name = "玫瑰框")
        // Builds an ApiException with the given status and code; "原文" is the message the server
        // sent.
        fun err(status: Int, code: String) = ApiException(status, code, "原文", null)
        assertEquals("你已经拥有「玫瑰框」了。", describePurchaseError(err(409, "already_owned"), item))
        assertEquals("还没有绑定 CCW 账号，绑定后才能购买。", describePurchaseError(err(409, "ccw_not_bound"), item))
        // A 500 gets the generic wording whatever its code.
        assertEquals("服务器开小差了，稍后再试。这次没有扣币。", describePurchaseError(err(500, "x"), item))
        // An unknown code on a 400 falls back to the server's own message.
        assertEquals("原文", describePurchaseError(err(400, "x"), item))
    }
}
