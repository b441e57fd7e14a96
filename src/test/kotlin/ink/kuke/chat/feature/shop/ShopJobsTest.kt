package ink.kuke.chat.feature.shop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.shop
import ink.kuke.chat.stub.wallet
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shop from Space → 商店: balance, refresh, buying, wearing, and the shop's live notices. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
@OptIn(ExperimentalTestApi::class)
class ShopJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")

    private fun openShop() {
        compose.startAs(server, alice)
        compose.tap("空间")
        compose.tap("商店")
    }

    @Test
    fun buysAFrameAndABubbleAndWearsThem() {
        server.wallet.bind(alice)
        server.wallet.grant(alice, 60)
        openShop()
        compose.see("金币余额")
        compose.tap("刷新余额")
        compose.see("秒后可刷新")
        // The button opens again once the host's cooldown has passed.
        compose.mainClock.advanceTimeBy(61_000)
        compose.waitUntilAtLeastOneExists(hasText("刷新余额"), 10_000)
        compose.tap("30 币")
        compose.tap("购买（30 币）")
        compose.tap("马上装上")
        compose.waitUntil(10_000) { server.shop.slots(alice)["frame"] == "frame_rose" }
        // The frame is drawn for the wearer once the app has read back its cosmetics.
        compose.waitUntil(10_000) { Cosmetics.frame(Cosmetics.of(alice.id, null)) != null }
        // The sheet (its 价格 row) closes once the app has the host's answer; until then its
        // button reads 请稍候… and the list behind it takes no tap.
        compose.waitUntilDoesNotExist(hasText("价格"), 10_000)
        compose.tap("气泡")
        compose.tap("20 币")
        compose.tap("购买（20 币）")
        compose.tap("马上装上")
        // The bubble skin brings its own font, fetched from the host and offered as a switch.
        compose.see("使用专属字体「DejaVu」")
        val skin = Cosmetics.of(alice.id, null)?.get("bubble") as JsonObject
        compose.waitUntil(10_000) { SkinFonts.familyOf(readSkinFont(skin["font"])!!) != null }
        compose.waitUntilDoesNotExist(hasText("价格"), 10_000)
        assertEquals(10.0, server.wallet.balance(alice), 0.0)
        // Coins granted while the shop is open show through the live balance.
        server.wallet.grant(alice, 5)
        compose.waitUntilAtLeastOneExists(hasText("15"), 10_000)
        compose.tap("购买记录")
        compose.see("购买 ·")
    }

    @Test
    fun refusesToSellWithoutBindingOrCoins() {
        openShop()
        compose.see("绑定 CCW 账号后才能购买")
        compose.tap("30 币")
        compose.see("去绑定 CCW 账号")
        server.wallet.bind(alice)
        server.wallet.grant(alice, 10)
        compose.tap("购买（30 币）")
        compose.see("还差 20 币")
        assertEquals(10.0, server.wallet.balance(alice), 0.0)
    }

    @Test
    fun noticesOfferToWearAGrantAndWarnOfItsEnd() {
        openShop()
        compose.see("商店")
        server.shop.give(alice, server.shop.items.first { it.sku == "frame_sky" }, "grant")
        compose.see("收到赠送")
        compose.tap("现在换上")
        compose.see("已换上「晴空框」")
        assertEquals("frame_sky", server.shop.slots(alice)["frame"])
        server.shop.sweep(Instant.now().plus(5, ChronoUnit.DAYS))
        compose.see("「晴空框」快到期了")
        server.shop.sweep(Instant.now().plus(8, ChronoUnit.DAYS))
        compose.see("「晴空框」已到期")
        assertEquals(null, server.shop.slots(alice)["frame"])
    }
}
