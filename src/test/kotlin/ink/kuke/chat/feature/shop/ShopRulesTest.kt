package ink.kuke.chat.feature.shop

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The equip rules the shop applies to its cached overview after PUT /shop/equipped. */
class ShopRulesTest {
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
        val next = withEquipped(shop, mapOf("avatar_frame" to "f2", "bubble" to null))
        assertEquals(listOf(false, true, false), next.items.map { it.equipped })
        assertEquals("avatar_frame", slotOf(shop, "frame"))
        // A category the catalogue doesn't list uses its own name as the slot.
        assertEquals("badge", slotOf(shop, "badge"))
    }

    @Test
    fun fontChoiceTouchesOnlyTheNamedSkuAndClearsBackToOn() {
        assertTrue(withFontChoice(shop, "b1", null).items.single { it.sku == "b1" }.fontEnabled)
        assertEquals(listOf(false, true, false), withFontChoice(shop, "f1", false).items.map { it.fontEnabled })
    }
}
