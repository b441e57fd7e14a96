/*
 * Drives the contacts, notification, search, profile, member-card and bond screens end to end
 * through MainActivity, with the data held by a server from stubServer(). Each test seeds accounts
 * and relations on the server, signs in through start, taps and types by visible text, and waits
 * through until for the server's state to change, reading it under the server's lock. When a wait
 * runs out, wait throws an AssertionError that lists every text on screen, which shows where a
 * step stalled. The activity scenario is closed after each test.
 */
package ink.kuke.chat.feature.contacts

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.startMain
import ink.kuke.chat.conversationsLoaded
import ink.kuke.chat.MainActivity
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.social
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The people jobs, each from MainActivity signed in against the stand-in API host. The screen keeps
 * Robolectric's default width: at w360dp a dialog holding a text field never settles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class PeopleJobsTest {
    /**
     * An empty rule: no activity runs until start launches one through startMain.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = stubServer()
    /**
     * A getter, so each use reads server.social again.
     */
    private val social get() = server.social

    private fun user(name: String, nick: String) = server.accounts.register(name, "secret-1", nick)

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        // Null when a test fails before start, hence the safe call.
        scenario?.close()
    }

    private fun start(me: Account) {
        // The session is saved before launch so that the activity starts with it.
        runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(me), User(me.id, me.username, me.nickname))) }
        scenario = compose.startMain()
        // Waits for the home tab label and then for the conversation list before a test taps
        // anything.
        see("空间")
        compose.conversationsLoaded()
    }

    /**
     * With substring set, the text may be part of a longer label.
     */
    private fun see(text: String, substring: Boolean = false) =
        wait("\"$text\"") { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [check], telling what the screen shows when it does not come. */
    private fun wait(what: String, check: () -> Boolean) = try {
        // Allows 30 seconds per wait; on timeout the catch rethrows with what the screen showed.
        compose.waitUntil(30_000, check)
    } catch (e: Throwable) {
        // Walks each root's semantics tree level by level and collects each node's Text, so the
        // failure message lists everything visible.
        val shown = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        }
        throw AssertionError("no $what among $shown", e)
    }

    /**
     * Reads server state under the server's monitor, the same lock the tests hold when they post
     * messages.
     */
    private fun until(check: () -> Boolean) = wait("change") { synchronized(server) { check() } }

    private fun tap(text: String, index: Int = 0) {
        see(text)
        val node = compose.onAllNodesWithText(text)[index]
        // Scrolling may fail for nodes outside a scrollable container, and that failure is
        // ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * A negative index counts back from the last text field, so -1 picks the newest one, such as
     * the field in a dialog that has just opened.
     */
    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction()).run {
        (if (index < 0) get(fetchSemanticsNodes().size + index) else get(index)).performTextInput(text)
    }

    /** Opens global search from the 动态 tab; a tap while the tab still settles is tried again. */
    private fun search() {
        tap("动态")
        wait("search field") {
            // Each poll with no text field yet taps the search icon again.
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty().also { open ->
                if (!open) compose.onAllNodesWithContentDescription("搜索").fetchSemanticsNodes().firstOrNull()?.let {
                    compose.onNodeWithContentDescription("搜索").performClick()
                }
            }
        }
    }

    private fun contacts() {
        tap("联系人")
        see("通讯录")
    }

    @Test
    fun contactsTabListsFriendsByLetterGroupsAndRequestsAndRemovesAFriend() {
        val alice = user("alice", "Alice")
        val bob = user("bob", "Bob")
        social.befriend(alice, bob)
        social.befriend(alice, user("zed", "Zed"))
        val carol = user("carol", "Carol")
        social.request(carol, alice, "一起玩")
        server.conversations.create("group", "周末读书会", alice)
        start(alice)
        contacts()
        see("Zed")
        // Z stands on Zed's avatar, over his group and in the quick index.
        assertEquals(3, compose.onAllNodesWithText("Z").fetchSemanticsNodes().size)
        see("待处理的请求")
        tap("接受")
        // The accept must reach the server before the list is checked for Carol.
        until { social.friends(alice.id, carol.id) }
        see("已接受")
        see("Carol")

        compose.onNodeWithText("Bob").performTouchInput { longClick() }
        tap("删除好友")
        tap("删除")
        until { !social.friends(alice.id, bob.id) }
        // Bob's row has to leave the list once the removal is done.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isEmpty() }

        // The groups tab label carries the count, and alice owns one group.
        tap("群聊 1")
        see("周末读书会")
    }

    @Test
    fun notificationCentreSettlesRequestsWithTheBadgeAndMarksThemSeen() {
        val alice = user("alice", "Alice")
        val group = server.conversations.create("group", "摄影小组", alice)
        social.request(user("carol", "Carol"), alice, null)
        social.request(user("dave", "Dave"), alice, null)
        social.request(user("erin", "Erin"), alice, null)
        val frank = user("frank", "Frank")
        social.askToJoin(group, frank, "想加入", null)
        start(alice)
        contacts()
        // Three friend requests and one join request make four pending.
        see("4 条待处理")
        tap("通知中心")
        // Opening the centre marks alice's notes as read on the server.
        until { social.notes.none { it.userId == alice.id && it.unread } }
        see("Frank 申请加入 摄影小组")
        // Newest first: Frank's join request, then Erin, Dave and Carol; each answer reloads the list.
        fun settled(open: Int) = until { NotificationStore.list?.items?.count(::actionable) == open }
        tap("接受", 0)
        until { frank.id in group.members }
        settled(3)
        tap("拒绝", 0)
        until { social.requests.values.any { it.status == "rejected" } }
        settled(2)
        tap("忽略", 0)
        until { social.requests.values.any { it.status == "ignored" } }
        settled(1)
        // The last answer accepts Carol's request, so exactly one request ends up accepted.
        tap("接受", 0)
        until { social.requests.values.count { it.status == "accepted" } == 1 }
        compose.onNodeWithContentDescription("返回").performClick()
        // Back on contacts, the badge shows that nothing is pending.
        see("暂无待处理")
    }

    @Test
    fun searchFindsUsersGroupsAndMessagesAndJoinsOrAsksToJoin() {
        val alice = user("alice", "Alice")
        val owner = user("grace", "Grace")
        val open = server.conversations.create("group", "猫咪开放群", owner)
        // join_mode open lets a search hit join at once, while question sends the user through a
        // dialog that asks join_question.
        open.fields["join_mode"] = JsonPrimitive("open")
        val closed = server.conversations.create("group", "猫咪审核群", owner)
        closed.fields["join_mode"] = JsonPrimitive("question")
        closed.fields["join_question"] = JsonPrimitive("最喜欢的猫？")
        val chat = server.conversations.direct(alice, owner)
        server.conversations.post(chat, owner, "text", "猫咪照片发你了")
        // A user whose nickname matches the query, so users show among the results.
        user("catlover", "猫咪控")
        start(alice)
        search()
        type(0, "猫咪")
        see("猫咪控")
        see("聊天记录")
        see("Grace")
        tap("加入")
        until { alice.id in open.members }
        see("已加入群聊")
        tap("申请")
        see("最喜欢的猫？")
        // The answer goes into the last text field, which belongs to the dialog.
        type(-1, "橘猫")
        tap("提交")
        until { social.joinRequests.values.any { it.userId == alice.id && it.answer == "橘猫" && it.status == "pending" } }
        see("已提交加群申请")
    }

    @Test
    fun addFriendSendsARequestWithItsNote() {
        val alice = user("alice", "Alice")
        val henry = user("henry", "Henry")
        start(alice)
        contacts()
        tap("找人")
        type(0, "henry")
        // The second field holds the note that is sent with the request.
        type(1, "我是 Alice")
        tap("搜索")
        see("@henry")
        tap("申请")
        see("已申请")
        until { social.requests.values.any { it.from == alice.id && it.to == henry.id && it.message == "我是 Alice" } }
    }

    @Test
    fun createGroupFromTheEmptyGroupsTabOpensItsChat() {
        val alice = user("alice", "Alice")
        val ivy = user("ivy", "Ivy")
        social.befriend(alice, ivy)
        start(alice)
        contacts()
        // The label shows zero groups, and tapping it opens the empty groups tab.
        tap("群聊 0")
        tap("创建群聊")
        see("Ivy")
        type(0, "周五火锅")
        tap("Ivy")
        tap("创建")
        // The group must exist on the server with Ivy as a member.
        until { server.conversations.byId.values.any { it.title == "周五火锅" && ivy.id in it.members } }
        see("周五火锅")
    }

    @Test
    fun temporaryChatBlocksAreListedAndLifted() {
        val alice = user("alice", "Alice")
        val spam = user("spammer", "Spammer")
        social.block(alice, spam)
        start(alice)
        contacts()
        tap("临时会话屏蔽")
        see("Spammer")
        tap("解除屏蔽")
        tap("解除")
        see("已解除屏蔽")
        // Lifting the block has to leave the server with no blocks.
        until { social.blocks.isEmpty() }
    }

    @Test
    fun onlineUsersOpenFromTheSpaceDrawerCount() {
        val alice = user("alice", "Alice")
        start(alice)
        // Waits for alice's connection so that the drawer counts one user online.
        until { server.connected(alice.id) }
        tap("空间")
        tap("1 人在线")
        see("在线用户 · 1")
        see("Alice")
    }

    @Test
    fun profileShowsStatsTakesALikeReportsAndOpensTheDirectChat() {
        val alice = user("alice", "Alice")
        val bob = user("bob", "Bob")
        social.befriend(alice, bob)
        start(alice)
        contacts()
        tap("Bob")
        see("资料赞")
        tap("赞 TA")
        see("已赞")
        until { social.likes.any { it.first == alice.id && it.second == bob.id } }
        tap("举报")
        see("举报 Bob")
        tap("冒充他人")
        tap("提交举报")
        // The report is matched by its reported_user_id and reason fields.
        until { social.reports.any { it["reported_user_id"] == JsonPrimitive(bob.id) && it["reason"] == JsonPrimitive("冒充他人") } }
        tap("发消息")
        // Sending a message opens a direct chat whose members are exactly alice and bob.
        until { server.conversations.byId.values.any { it.type == "direct" && it.members.keys == setOf(alice.id, bob.id) } }
        wait("the chat's composer") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun ownProfileOpensItsSettingsPage() {
        start(user("alice", "Alice"))
        search()
        type(0, "alice")
        tap("Alice")
        tap("编辑资料")
        see("我的资料")
    }

    @Test
    fun memberCardMutesSetsRoleAndTitlePokesLikesAndRemoves() {
        val alice = user("alice", "Alice")
        val bob = user("bob", "Bob")
        val group = server.conversations.create("group", "管理测试群", alice, listOf(bob))
        server.conversations.post(group, bob, "text", "大家好")
        start(alice)
        contacts()
        tap("群聊 1")
        tap("管理测试群")
        see("大家好")
        // B is Bob's avatar letter in the chat, and tapping it opens his member card.
        tap("B")
        see("群管操作")
        tap("戳一戳")
        see("已戳了 Bob")
        tap("赞 TA")
        until { social.likes.any { it.first == alice.id && it.second == bob.id } }
        see("已赞")
        tap("设为管理员")
        until { group.members.getValue(bob.id).role == "admin" }
        tap("群头衔")
        type(-1, "摄影师")
        tap("保存")
        until { group.members.getValue(bob.id).fields["title"] == JsonPrimitive("摄影师") }
        tap("禁言")
        tap("自定义")
        // A custom mute length of 30 typed into the dialog.
        type(-1, "30")
        tap("确定")
        until { group.members.getValue(bob.id).fields["muted"] == JsonPrimitive(true) }
        tap("移出")
        // Index 1 is the confirm button of the dialog that the first tap opened.
        tap("移出", 1)
        until { bob.id !in group.members }
    }

    @Test
    fun intimacyLevelUpShowsACelebrationThatOpensTheDetailWithBadges() {
        val alice = user("alice", "Alice")
        val bob = user("bob", "Bob")
        social.befriend(alice, bob)
        val chat = server.conversations.direct(alice, bob)
        start(alice)
        until { server.connected(alice.id) }
        // Ten messages each: chat points, the day's mutual bonus, and the first chat badge.
        repeat(5) {
            // Posts each pair under the server's lock, the same lock that until reads under.
            synchronized(server) {
                server.conversations.post(chat, bob, "text", "在吗 $it")
                server.conversations.post(chat, alice, "text", "在 $it")
            }
        }
        see("和 Bob 的友谊升到了「熟悉」")
        tap("和 Bob 的友谊升到了「熟悉」")
        see("话匣子", substring = true)
        // The bond must now carry the first chat badge key.
        assertTrue(social.bond(alice.id, bob.id)!!.badges.containsKey("chatter.1"))
    }

    @Test
    fun sparkOutOffersRelightThatAsksForCoins() {
        val alice = user("alice", "Alice")
        val bob = user("bob", "Bob")
        val bond = social.befriend(alice, bob)
        // Dates use the server's zone, so the days match how the server counts them.
        val lit = LocalDate.now(ink.kuke.chat.stub.Social.ZONE).minusDays(3)
        // Both users spoke on two days in a row that end three days ago, so the spark was lit and
        // has since gone out.
        listOf(lit.minusDays(1), lit).forEach { d -> bond.day(d).said.putAll(mapOf(alice.id to 1, bob.id to 1)) }
        start(alice)
        contacts()
        tap("Bob")
        see("已熄灭 · 可重燃")
        tap("火花")
        tap("花 100 金币重燃")
        tap("花 100 金币")
        see("还差 100 金币", substring = true)
        // Alice lacks coins for the 100-coin relight, so relitAt stays unset.
        assertFalse(bond.relitAt != null)
    }

    @Test
    fun birthdayCelebrationPlaysOnceAndIsPostedCelebrated() {
        val alice = user("alice", "Alice")
        val today = LocalDate.now(ink.kuke.chat.stub.Social.ZONE)
        // Sets alice's birthday to today in the server's zone; the test passes once the server
        // records this year as celebrated.
        social.birthdays[alice.id] = buildJsonObject { put("month", today.monthValue); put("day", today.dayOfMonth) }
        start(alice)
        until { social.celebrated[alice.id] == today.year }
    }
}
