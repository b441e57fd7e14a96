package ink.kuke.chat.feature.bots

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.startMain
import ink.kuke.chat.conversationsLoaded
import ink.kuke.chat.MainActivity
import ink.kuke.chat.apiAs
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.bots
import ink.kuke.chat.stub.conversations
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The bot jobs from the start: the square, mine, create, a bot's page, manage, install, chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class BotsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = stubServer()
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closes the app this test opened, as the other job tests do. */
    @After
    fun close() { scenario?.close() }
    private val me = server.accounts.register("bea", "secret-1", "Bea")
    private val oscar = server.accounts.register("oscar", "secret-1", "Oscar")
    private val team = server.conversations.create("group", "Team", me)

    /** The bot API as [user], through the app's own client. */
    private fun botsAs(user: Account) = BotApi(server.apiAs(user))

    private fun bot(name: String, by: Account = oscar, public: Boolean = true) = runBlocking {
        botsAs(by).create(buildJsonObject {
            put("name", name)
            put("description", "$name 机器人")
            put("commands", "/weather <city> 今天晴\n/help")
            put("is_public", public)
        }).bot!!
    }

    private fun start(vararg path: String) {
        runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(me), User(me.id, me.username, me.nickname))) }
        scenario = compose.startMain()
        // Without this wait the group pickers on the bot screens could wait on a list that never
        // loads.
        compose.conversationsLoaded()
        (listOf("空间", "机器人") + path).forEach { tap(hasText(it)) }
    }

    /** Waits for a node that is laid out (a node composed from a late answer has no size yet). */
    private fun see(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().any { it.size.height > 0 } }

    private fun tap(matcher: SemanticsMatcher) {
        see(matcher)
        // Only the first match with a height is clicked; an unsized copy of the same node would
        // not take the click.
        compose.onAllNodes(matcher).fetchSemanticsNodes().indexOfFirst { it.size.height > 0 }
            .let { compose.onAllNodes(matcher)[it].performClick() }
    }

    private fun type(text: String, field: Int = 0) {
        // field indexes the text fields in screen order, so at least field + 1 must exist first.
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > field }
        compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)
    }

    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { synchronized(server) { check() } }

    @Test
    fun theSquareListsPublicBotsAndMineOffersTheDocs() {
        bot("Weather")
        bot("Secret", public = false)
        start()
        see(hasText("Weather"))
        // A private bot is not listed on the square.
        assertTrue(compose.onAllNodes(hasText("Secret")).fetchSemanticsNodes().isEmpty())
        tap(hasText("我的机器人"))
        tap(hasText("查看开发文档"))
        see(hasText("接入文档"))
    }

    @Test
    fun aBotIsCreatedAndItsKeyShownOnce() {
        start()
        tap(hasContentDescription("创建机器人"))
        type("Echo")
        // The fourth text field on screen takes the command list; field 0 took the name.
        type("/ping 收到", field = 3)
        // The label also appears elsewhere, so hasClickAction narrows the match to the clickable
        // node.
        tap(hasText("创建机器人") and hasClickAction())
        until { server.bots.byId.values.any { it.name == "Echo" && it.ownerId == me.id } }
        val key = synchronized(server) { server.bots.byId.values.single().key }
        see(hasText(key))
        tap(hasText("我已保存"))
        tap(hasText("我的机器人"))
        see(hasText("Echo"))
    }

    @Test
    fun aBotsPageTakesMyReviewAndAReply() {
        val weather = bot("Weather")
        start("Weather", "评价")
        // The fourth star, which gives a rating of 4.
        tap(hasContentDescription("4 星"))
        tap(hasText("提交评价"))
        until { server.bots.reviews.singleOrNull()?.rating == 4 }
        tap(hasText("回复"))
        // The second text field on screen takes the reply.
        type("好用", field = 1)
        // Several nodes read this label; the last of them is clicked.
        compose.onAllNodes(hasText("发送")).onLast().performClick()
        until { server.bots.reviews.single().replies.singleOrNull()?.content == "好用" }
        assertEquals(weather.id, server.bots.reviews.single().botId)
    }

    @Test
    fun theOwnerEditsRotatesTheKeyDeletesAndSeesTheDashboard() {
        val mine = bot("Helper", by = me)
        // Read before rotating, to prove the key changes.
        val oldKey = synchronized(server) { server.bots.byId.getValue(mine.id).key }
        start("Helper")
        tap(hasContentDescription("管理"))
        tap(hasText("数据看板"))
        see(hasText("接入的群聊"))
        tap(hasContentDescription("返回"))
        tap(hasContentDescription("管理"))
        tap(hasText("编辑资料"))
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Helper 2")
        tap(hasText("保存"))
        until { server.bots.byId.getValue(mine.id).name == "Helper 2" }
        tap(hasContentDescription("管理"))
        tap(hasText("重置 Key"))
        tap(hasText("重置"))
        until { server.bots.byId.getValue(mine.id).key != oldKey }
        // The new key must be shown after rotating.
        see(hasText(server.bots.byId.getValue(mine.id).key))
        tap(hasText("我已保存"))
        tap(hasContentDescription("管理"))
        tap(hasText("删除"))
        // The menu item and the confirmation share the label; the last node is the confirmation.
        compose.onAllNodes(hasText("删除")).onLast().performClick()
        until { mine.id !in server.bots.byId }
    }

    @Test
    fun aBotAddedToMyGroupAnswersItsCommandThere() {
        val weather = bot("Weather")
        start("Weather", "添加到群聊")
        tap(hasText("Team"))
        see(hasText("已添加到「Team」"))
        // An install made from the page turns on both message and member-event delivery.
        val install = synchronized(server) { server.bots.installs.single() }
        assertTrue(install.receiveMessages && install.receiveMemberEvents)
        runBlocking {
            // bea posts the command through the API rather than the UI; the installed bot answers
            // in the group from its own account.
            server.apiAs(me).post("/conversations/${team.id}/messages", buildJsonObject { put("content", "/weather 北京") })
        }
        until { team.messages.last().content == "今天晴" }
        assertEquals(server.bots.byId.getValue(weather.id).account.id, team.messages.last().senderId)
    }

    @Test
    fun aChatWithABotGetsItsAnswers() {
        bot("Weather")
        start("Weather", "发消息")
        type("/weather 上海")
        tap(hasContentDescription("发送"))
        see(hasText("今天晴"))
    }

    @Test
    fun reviewsInstallsAndKeysFollowTheirRules() {
        val weather = bot("Weather")
        val secret = bot("Secret", public = false)
        runBlocking {
            val api = botsAs(me)
            // A rating is 1 to 5 stars, and an owner does not rate their own bot.
            assertEquals(422, runCatching { api.saveReview(weather.id, 0, "") }.exceptionOrNull().status())
            assertEquals(403, runCatching { botsAs(oscar).saveReview(weather.id, 5, "") }.exceptionOrNull().status())
            // The second review replaces the first: the count stays 1, the average equals the
            // latest rating 3, and empty text leaves no content.
            api.saveReview(weather.id, 5, " 很好 ")
            api.saveReview(weather.id, 3, "")
            val bot = api.bot(weather.id)
            assertEquals(3.0, bot.ratingAverage)
            assertEquals(1, bot.reviewCount)
            assertEquals(null, bot.myReview?.content)
            // A private bot shows to its owner only.
            assertEquals(403, runCatching { api.bot(secret.id) }.exceptionOrNull().status())
            assertEquals(403, runCatching { api.botByUser(secret.accountId) }.exceptionOrNull().status())
            // Only a group's owner or admins add bots to it.
            val theirs = synchronized(server) { server.conversations.create("group", "Theirs", oscar, listOf(me)) }
            assertEquals(403, runCatching { api.install(weather.id, theirs.id) }.exceptionOrNull().status())
            // A rotated key replaces the old one; only the owner rotates it.
            val owner = botsAs(oscar)
            // Each rotation returns a new key with the kbot_ prefix.
            val key = owner.rotateKey(weather.id)
            assertTrue(key.startsWith("kbot_"))
            assertNotEquals(key, owner.rotateKey(weather.id))
            assertEquals(403, runCatching { api.rotateKey(weather.id) }.exceptionOrNull().status())
        }
    }

    /**
     * Null for any other throwable or for none, so an unexpected success fails the assertion with
     * null.
     */
    private fun Throwable?.status(): Int? = (this as? ApiException)?.status
}
