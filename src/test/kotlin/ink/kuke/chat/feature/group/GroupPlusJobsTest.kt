/*
 * Runs two group flows from the chat app, each on its own stub server: buying the Pro tier with
 * wallet coins, and pinning a chat message as the group to-do. Each test creates its accounts and
 * group itself, starts the app as alice, taps by label, and then polls server state with
 * compose.until.
 */
package ink.kuke.chat.feature.group

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import ink.kuke.chat.feature.chat.hold
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.groupPlus
import ink.kuke.chat.stub.wallet
import ink.kuke.chat.stubServer
import org.junit.After
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Group Plus job from MainActivity, paid with coins that only the test grants. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class GroupPlusJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private var scenario: ActivityScenario<*>? = null

    @After
    fun close() = endApp(scenario)

    @Test
    fun ownerBuysProWithGrantedCoinsSeesItInTheRecordsAndIsRefusedWhenCoinsRunShort() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val bob = server.accounts.register("bob", "secret-1", "Bob")
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        // Binds alice's wallet and grants her 40 coins under the server lock. Paying 30 for Pro
        // leaves 10.
        synchronized(server) { server.wallet.bind(alice); server.wallet.grant(alice, 40) }
        scenario = compose.startAs(server, alice)
        compose.openFromChat("读书会", "群资料")
        compose.tap("去升级")
        compose.tap("开通 Pro")
        compose.tap("确认开通（30 币）")
        compose.see("已开通 Pro")
        // Pro is active and 40 − 30 = 10 coins remain.
        compose.until(server) { server.groupPlus.tier(group).key == "pro" && server.wallet.balance(alice) == 10.0 }
        compose.tap("好的")
        // Renewing costs 30 again; the 10 coins left are refused and nothing is spent.
        compose.tap("续期 Pro")
        // 10 coins are left against the 30-coin price, so the message reports 20 short.
        compose.see("金币不够，还差 20 币。")
        compose.tap("返回")
        compose.tap("购买记录")
        compose.see("Alice", substring = true)
        // Still one purchase record and still 10 coins: the refused renewal spent nothing.
        compose.until(server) { server.groupPlus.records.size == 1 && server.wallet.balance(alice) == 10.0 }
    }

    @Test
    fun ownerPinsAMessageAsTheGroupToDoAndCancelsIt() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val bob = server.accounts.register("bob", "secret-1", "Bob")
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        // bob's message is posted before the app starts, so it is already there when the chat
        // opens.
        server.conversations.post(group, bob, "text", "周五交读书笔记")
        scenario = compose.startAs(server, alice)
        compose.tap("读书会")
        // hold long-presses the message and opens its menu.
        compose.hold("周五交读书笔记")
        compose.tap("设为群待办")
        compose.see("群待办")
        // Pinning stores the to-do in the conversation's group_todo field.
        compose.until(server) { group.fields["group_todo"] != null }
        compose.tapIcon("展开")
        compose.tap("取消待办")
        // The second 取消待办 match, at index 1, is the confirmation button.
        compose.tap("取消待办", 1)
        compose.until(server) { group.fields["group_todo"] == null }
    }
}
