/*
 * Drives gift sending and receiving through MainActivity with the shop package's startAs, tap and
 * see helpers, then checks the server's wallet, gift and shop records. Each test sets up a direct
 * chat and the sender's coins before signing in. Wallet binding also happens before sign-in,
 * except in the first test, which binds partway through to show the sheet's refusal first.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import ink.kuke.chat.feature.shop.see
import ink.kuke.chat.feature.shop.startAs
import ink.kuke.chat.feature.shop.tap
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.gifts
import ink.kuke.chat.stub.shop
import ink.kuke.chat.stub.wallet
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Gifts sent from a chat and from a profile, and a gift that arrives: toast, records and wall. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class GiftJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    /**
     * The username and nickname differ; screens and messages show the nickname Bob.
     */
    private val bob = server.accounts.register("bobby", "secret-1", "Bob")

    @Test
    fun sendsAGiftInAChatPaidFromTheWallet() {
        server.conversations.direct(alice, bob)
        // 30 coins is enough for one 20-coin cake but not for a second.
        server.wallet.grant(alice, 30)
        compose.startAs(server, alice)
        compose.tap("Bob")
        compose.tap("更多", last = true)
        compose.tap("礼物")
        // Not bound to CCW: the sheet asks for the binding and sends nothing.
        compose.see("绑定 CCW 账号后才能送礼物")
        compose.tap("取消")
        // Binding on the server is enough once the sheet is opened again.
        server.wallet.bind(alice)
        compose.tap("更多", last = true)
        compose.tap("礼物")
        compose.tap("蛋糕")
        compose.tap("送出（20 币）")
        compose.waitUntil(10_000) { server.gifts.sends.size == 1 }
        // 30 − 20 leaves 10.
        assertEquals(10.0, server.wallet.balance(alice), 0.0)
        // Bob's charm rises by the gift's price of 20.
        assertEquals(20, server.gifts.charm(bob))
        compose.see("蛋糕")
        compose.tap("更多", last = true)
        compose.tap("礼物")
        compose.see("送礼物")
        // The last "蛋糕" node is taken because the chat already shows the earlier gift's card; with
        // 10 coins left, the 20-coin cake is 10 short.
        compose.tap("蛋糕", last = true)
        compose.see("金币不够，还差 10 个。")
    }

    @Test
    fun sendsAFrameFromAProfile() {
        server.conversations.direct(alice, bob)
        server.wallet.bind(alice)
        server.wallet.grant(alice, 100)
        compose.startAs(server, alice)
        compose.tap("Bob")
        compose.tap("更多")
        compose.tap("查看资料")
        compose.tap("赠礼")
        compose.tap("装扮")
        compose.tap("玫瑰框")
        compose.tap("送出（30 币）")
        compose.see("已经送给 Bob")
        assertEquals("frame_rose", server.gifts.sends.single().item?.sku)
        assertEquals(true, server.shop.owns(bob, "frame_rose"))
        // 100 − 30 for the rose frame leaves 70.
        assertEquals(70.0, server.wallet.balance(alice), 0.0)
    }

    @Test
    fun anArrivingGiftToastsOpensTheChatAndShowsInTheRecords() {
        val conv = server.conversations.direct(alice, bob)
        server.wallet.bind(alice)
        server.wallet.grant(alice, 50)
        // Bob is signed in, so the gift Alice sends arrives while the app is open.
        compose.startAs(server, bob)
        compose.see("Alice")
        // The server records a send from Alice: two cakes into their chat, with a message.
        server.gifts.send(alice, buildJsonObject {
            put("to_user_id", bob.id); put("conversation_id", conv.id); put("kind", "gift")
            put("gift_key", "cake"); put("count", 2); put("message", "生日快乐")
        })
        // The notice reads the sender's nickname, the gift name and the count.
        compose.tap("Alice 送了你 蛋糕 ×2")
        // The chat it came in is open, with the gift's card.
        compose.see("生日快乐")
        compose.tap("更多", last = true)
        compose.tap("礼物")
        compose.tap("礼物记录")
        compose.see("收到的")
        compose.see("生日快乐")
    }
}
