/*
 * Drives the rest of the chat features under Robolectric: red packets, bot commands and buttons,
 * link cards and the sticker manager, each from MainActivity against a server seeded per test. The
 * last four tests skip the UI: one calls RedPacketSource and the app's API through the app's own
 * graph, the others call the parsing functions directly. Three accounts are registered on the
 * server created with each test instance, and back() presses back through the activity's
 * dispatcher to leave a screen. Wallet balances are checked on the server after each send and
 * claim, so the coin sums below must match what the server moves.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.KukeApp
import ink.kuke.chat.MainActivity
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.BotInstall
import ink.kuke.chat.stub.Member
import ink.kuke.chat.stub.StubBot
import ink.kuke.chat.stub.StubSticker
import ink.kuke.chat.stub.bots
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.redPackets
import ink.kuke.chat.stub.stickers
import ink.kuke.chat.stub.teamup
import ink.kuke.chat.stub.wallet
import ink.kuke.chat.stubServer
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** More chat jobs from MainActivity: red packets, bots, link previews and the sticker manager. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ChatMoreJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    /**
     * Set by signIn and closed after each test; it stays null in the tests that never open a
     * screen.
     */
    private var app: ActivityScenario<MainActivity>? = null
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun close() { app?.close() }

    private fun signIn(who: Account) = compose.signIn(server, who).also { app = it }
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-1", "Bob")
    private val carol = server.accounts.register("carol", "secret-1", "Carol")

    /**
     * Requires a signed-in scenario; it fails with a null app.
     */
    private fun back() = app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun aRedPacketIsSentWithGrantedCoinsAndClaimedByAnotherOneIsClaimedFromTheBannerAndBothShowInTheRecords() {
        val group = server.conversations.create("group", "红包群", alice, listOf(bob, carol))
        // Carol gets no bound wallet, which the last red-packet test relies on.
        listOf(alice, bob).forEach { server.wallet.bind(it) }
        server.wallet.grant(alice, 100)
        server.wallet.grant(bob, 30)
        // Bob's normal packet holds 30 coins in 3 shares, 10 coins each.
        val bobs = server.redPackets.send(group, bob, "normal", 30, 3, "周末快乐")
        (1..20).forEach { server.conversations.post(group, bob, "text", "刷屏$it") }
        signIn(alice)
        compose.press("红包群")
        // Alice sends a lucky packet of 40 coins in 2 shares; Carol claims one.
        compose.press("更多")
        compose.press("红包")
        compose.shows("塞进红包")
        // Amount, share count and greeting, in the order of the sheet's fields.
        compose.fillLast("40", "2", "元旦快乐")
        compose.press("塞进红包")
        compose.until { server.redPackets.byId.values.any { it.sender.id == alice.id } }
        // Taken as the newest packet, which is Alice's, on the assumption that the server keeps
        // packets in the order they were sent.
        val hers = server.redPackets.byId.values.last()
        // 100 granted minus the 40 sent leaves 60.
        assertEquals(60.0, server.wallet.balance(alice), 0.0)
        // Carol claims straight on the server, outside the app; her balance equals whatever share
        // the split gave her.
        val share = synchronized(server) { server.redPackets.claim(hers.id, carol) }
        assertEquals(share.toDouble(), server.wallet.balance(carol), 0.0)
        compose.press("元旦快乐")
        compose.shows("Carol")
        back()
        // Bob's packet is out of view: the banner takes Alice to it, and she claims a share.
        compose.press("有红包待领")
        compose.press("周末快乐")
        compose.press("開")
        compose.until { bobs.claims.any { it.first == alice.id } }
        // The 60 left plus one 10-coin share of Bob's packet gives 70.
        assertEquals(70.0, server.wallet.balance(alice), 0.0)
        compose.shows("已领取 10 币")
        back()
        // The records, opened from the send sheet: what she received, then what she sent.
        compose.press("更多")
        compose.press("红包")
        compose.press("红包记录")
        compose.shows("Bob 的普通红包")
        compose.press("发出的")
        // Alice's packet shows one of its two shares claimed, Carol's.
        compose.shows("已领 1/2")
    }

    @Test
    fun aBotAnswersACommandPickedFromItsListAndHearsItsButtons() {
        val group = server.conversations.create("group", "天气群", alice, listOf(bob))
        // The bot is an ordinary account flagged is_bot, so it can join the group and send
        // messages.
        val account = server.accounts.register("weather_bot", "secret-1", "天气")
        account.fields["is_bot"] = JsonPrimitive(true)
        // In commands, the text after the signature is what the server's bot replies, so /weather
        // answers 今天晴.
        val bot = StubBot(server.nextId(), account, bob.id, server.now()).apply { name = "天气"; commands = "/weather <city> 今天晴" }
        server.bots.byId[bot.id] = bot
        // Installed to receive messages, so Alice's command reaches it.
        server.bots.installs += BotInstall(bot.id, group.id, receiveMessages = true, receiveMemberEvents = true)
        group.members[account.id] = Member(account.id)
        signIn(alice)
        compose.press("天气群")
        // A leading slash opens the list of the group's bot commands.
        compose.type("/")
        compose.press("/weather <city>")
        compose.type("上海")
        compose.press("发送")
        compose.until { group.messages.lastOrNull()?.let { it.senderId == account.id && it.content == "今天晴" } == true }
        // The bot's own program (outside the app) sends a row of buttons: a callback goes back to
        // it, an input button fills the composer.
        server.conversations.post(group, account, "text", "要做什么？", buildJsonObject {
            put("elements", buildJsonArray {
                // A callback button: tapping it sends checkin back to the bot.
                add(buildJsonObject { put("type", "button"); put("attrs", buildJsonObject { put("label", "签到"); put("action_id", "checkin") }) })
                // An input button: tapping it puts its value into the composer.
                add(buildJsonObject { put("type", "button"); put("attrs", buildJsonObject { put("label", "查北京"); put("action", "input"); put("value", "/weather 北京") }) })
            })
        })
        compose.press("签到")
        compose.until { server.conversations.interactions.any { it["action_id"] == JsonPrimitive("checkin") && it["user_id"] == JsonPrimitive(alice.id) } }
        compose.press("查北京")
        compose.press("发送")
        // The second 今天晴 is the bot's answer to the /weather 北京 that the input button filled in.
        compose.until { group.messages.count { it.senderId == account.id && it.content == "今天晴" } == 2 }
        assertEquals("/weather 北京", group.messages.last { it.senderId == alice.id }.content)
    }

    @Test
    fun linksToACcwCreationAndABilibiliVideoShowTheirCards() {
        val chat = server.conversations.direct(alice, bob)
        val oid = "0123456789abcdef01234567"
        server.teamup.creations[oid] = buildJsonObject { put("oid", oid); put("title", "弹球大作战"); put("author_name", "Bob") }
        server.conversations.videos["BV1xx411c7mD"] = buildJsonObject { put("bvid", "BV1xx411c7mD"); put("title", "周末骑行"); put("owner_name", "阿骑") }
        // Neither link is a bare URL: the bilibili one has no scheme and ends in a full stop, yet
        // both must still be found.
        server.conversations.post(chat, bob, "text", "看 https://www.ccw.site/detail/$oid 和 bilibili.com/video/BV1xx411c7mD。")
        signIn(alice)
        compose.press("Bob")
        compose.shows("弹球大作战")
        compose.shows("周末骑行")
        // The video card opens the video in the bilibili app.
        compose.press("周末骑行")
        // Tapping the video card starts an intent with the bilibili scheme and the video's id.
        app!!.onActivity { assertEquals("bilibili://video/BV1xx411c7mD", shadowOf(it.application).nextStartedActivity.dataString) }
    }

    @Test
    fun theStickerManagerAddsMovesToTheFrontAndDeletesOneThenTwo() {
        val mine = server.stickers.of(alice)
        listOf(1L to Color.BLUE, 2L to Color.GREEN, 3L to Color.YELLOW).forEach { (id, color) ->
            server.stickers.files["$id.png"] = "image/png" to picture(File(context.cacheDir, "$id.png"), color).readBytes()
            mine += StubSticker(id, "$id.png", "image/png")
        }
        server.conversations.direct(alice, bob)
        signIn(alice)
        compose.press("Bob")
        compose.press("表情")
        compose.press("管理")
        compose.shows("共 3 个")
        // The add tile's text is a plus and a label on two lines.
        compose.press("+\n加图")
        app!!.answer { Intent().setData(Uri.fromFile(picture(File(context.cacheDir, "pick.png")))) }
        compose.until { mine.size == 4 }
        // The manager puts a new sticker at the front, so mine becomes added, 1, 2, 3.
        val added = mine[0].assetId
        compose.shows("共 4 个")
        // Selecting: the tiles are the grid's tappable cells.
        val tiles = hasClickAction() and hasAnyAncestor(hasScrollToIndexAction())
        // Enters selection mode and waits until there is one tile per sticker, so the indexes line
        // up with mine's order.
        fun pick(vararg at: Int) {
            compose.press("多选")
            compose.until { compose.onAllNodes(tiles).fetchSemanticsNodes().size == mine.size }
            at.forEach { compose.onAllNodes(tiles)[it].performClick() }
        }
        pick(3)
        compose.press("移到最前")
        // Tile 3 was sticker 3; moved to the front, the order is 3, added, 1, 2.
        compose.until { mine.map { it.assetId } == listOf(3L, added, 1L, 2L) }
        pick(1)
        compose.press("删除(1)")
        compose.press("删除")
        // Tile 1 was the added sticker, which leaves 3, 1, 2.
        compose.until { mine.map { it.assetId } == listOf(3L, 1L, 2L) }
        pick(0, 2)
        compose.press("删除(2)")
        compose.press("删除")
        // Tiles 0 and 2 were stickers 3 and 2, which leaves only 1.
        compose.until { mine.map { it.assetId } == listOf(1L) }
        compose.shows("共 1 个")
    }

    /** The app's own graph, signed in as [who] without starting a screen. */
    private fun graphAs(who: Account) = (context as KukeApp).graph.also {
        runBlocking { it.session.save(Session(server.accounts.issueToken(who), User(who.id, who.username, who.nickname))) }
    }

    @Test
    fun claimsAnswerAlreadyForOwnAndRepeatedOnesEndedForFinishedOnesAndNameTheTargetAndSendsNeedABoundWalletWithCoins() = runBlocking {
        val group = server.conversations.create("group", "红包群", alice, listOf(bob, carol))
        // Alice and Bob each start with 20 coins; Carol has no wallet.
        listOf(alice, bob).forEach { server.wallet.bind(it); server.wallet.grant(it, 20) }
        val single = server.redPackets.send(group, bob, "normal", 5, 1)
        val forCarol = server.redPackets.send(group, bob, "normal", 5, 1, targetId = carol.id)
        // Carol takes the only share, so the packet has ended before Alice tries.
        val gone = server.redPackets.send(group, bob, "normal", 5, 1).also { server.redPackets.claim(it.id, carol) }
        // Alice's own packet costs her 10, leaving 10.
        val own = server.redPackets.send(group, alice, "lucky", 10, 2)
        val graph = graphAs(alice)
        // Built on a fresh state map, so no earlier claim state carries over.
        val source = RedPacketSource(graph, mutableStateMapOf())
        assertEquals(ClaimOutcome.Claimed(5), source.claim(single.id))
        // A second claim of the same packet reports Already, as does claiming her own.
        assertEquals(ClaimOutcome.Already, source.claim(single.id))
        assertEquals(ClaimOutcome.Already, source.claim(own.id))
        assertEquals(ClaimOutcome.Ended("finished"), source.claim(gone.id))
        assertEquals(ClaimOutcome.Failed("这是给 Carol 的专属红包，只有 Ta 能领"), source.claim(forCarol.id))
        // 10 left after her own packet plus the 5 claimed gives 15.
        assertEquals(15.0, server.wallet.balance(alice), 0.0)
        // Alice has 15 coins left; Carol has no bound wallet.
        fun send(amount: Int) = buildJsonObject { put("conversation_id", group.id); put("kind", "normal"); put("amount", amount); put("count", 1) }
        // 16 is one more than Alice's 15, so the server refuses the send and sendFailure turns the
        // error into its message.
        assertEquals("余额不够了", sendFailure(runCatching { graph.api.post("/red-packets", send(16)) }.exceptionOrNull()!!))
        // Carol's graph sends as Carol, whose wallet was never bound.
        assertEquals("先绑定 CCW 账号才能发红包", sendFailure(runCatching { graphAs(carol).api.post("/red-packets", send(1)) }.exceptionOrNull()!!))
    }

    @Test
    fun botCommandsDropTheirPlaceholdersNotesAndButtonsNeedWhatTheirActionUses() {
        val cmds = parseBotCommands(7, "天气", null, "用法：\n/weather <city:城市> [days] 查天气\n/\n/help")
        // The usage line and the bare slash give no command; the city placeholder's note is
        // dropped, and a command with no text after it gets an empty description.
        assertEquals(listOf("/weather <city> [days]" to "查天气", "/help" to ""), cmds.map { it.signature to it.description })
        // An input button needs its text, an open one an http link; an id serves as both component and action.
        assertNull(botButtonFromAttrs("button", buildJsonObject { put("action", "input") }, "", 0))
        assertNull(botButtonFromAttrs("link", buildJsonObject { put("href", "ftp://x") }, "下载", 0))
        val b = botButtonFromAttrs("button", buildJsonObject { put("id", "ok") }, " ", 1)!!
        // A blank label falls back to the default label.
        assertEquals(listOf("callback", "ok", "ok", "按钮"), listOf(b.action, b.componentId, b.actionId, b.label))
        // The bot's later state of a component overrides the button as sent.
        val m = Message(id = 1, conversationId = 1, metadata = buildJsonObject {
            put("component_state", buildJsonObject { put("ok", buildJsonObject { put("label", "已签到"); put("disabled", true) }) })
        })
        // The state is matched by the component id ok, and its label and disabled flag replace the
        // button's.
        assertEquals("已签到" to true, withComponentState(m, b).let { it.label to it.disabled })
    }

    @Test
    fun linksAreFoundDedupedAndTrimmedOfTrailingPunctuationUpToTheirLimits() {
        val oid = "0123456789ABCDEF01234567"
        val refs = ccwLinksIn("https://ccw.site/detail/$oid?accessKey=k1。 https://www.ccw.site/detail/${oid.lowercase()}?accessKey=k1")
        // Host case, the www prefix and the trailing full stop do not matter: both links give one
        // reference with a lowercased id and the access key.
        assertEquals(listOf(CcwLinkRef(oid.lowercase(), "k1")), refs)
        val videos = bilibiliLinksIn("b23.tv/abcd，m.bilibili.com/video/BV1xx411c7mD! https://www.bilibili.com/video/BV1xx411c7mD?p=2")
        // Scheme-less links gain https, trailing punctuation is trimmed, and the list stops at
        // two.
        assertEquals(listOf("https://b23.tv/abcd", "https://m.bilibili.com/video/BV1xx411c7mD"), videos)
        // Three distinct video links still give only two.
        assertEquals(2, bilibiliLinksIn("bilibili.com/video/av1 bilibili.com/video/av2 bilibili.com/video/av3").size)
    }
}
