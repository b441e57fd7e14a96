/*
 * Drives the jury pages end to end under Robolectric. Each test seeds the stub server with
 * accounts, juror appointments, reported cases and votes, then saves a session for one account and
 * launches MainActivity. It walks Space → 风纪 → a page by tapping visible labels, then checks both
 * the screen and the server's jury objects. The helpers share the server, the counter n that keeps
 * generated usernames unique, and the scenario that close() shuts after each test. Predicates
 * polled in waitFor, and the direct comment insert in the hall test, run while holding the
 * server's monitor.
 */
package ink.kuke.chat.feature.jury

import ink.kuke.chat.startMain
import ink.kuke.chat.stubServer
import ink.kuke.chat.waitShowing
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.MainActivity
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.HallCommentState
import ink.kuke.chat.stub.JuryCaseState
import ink.kuke.chat.stub.StubServer
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.jury
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jury's jobs from MainActivity: Space → 风纪, then each page through the app's own navigation. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class JuryJobsTest {
    /**
     * An empty rule launches no activity by itself; open() starts MainActivity through startMain
     * and keeps the scenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = stubServer()
    /**
     * A getter, so server.jury is looked up again on every use rather than held.
     */
    private val jury get() = server.jury
    /**
     * Bumped by case() so each report pair gets fresh usernames.
     */
    private var n = 0
    /**
     * Stays null if a test never calls open(), and close() then does nothing.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * Registers with a fixed password and a capitalised nickname ("carol" becomes "Carol", which
     * the ranking test looks for). It sets level 3 and appoints the account at the given tier
     * unless the tier is null. The default tier, "trainee", is what the badge test expects in
     * jury_badge.
     */
    private fun user(name: String, juror: String? = "trainee") =
        server.accounts.register(name, "secret-1", name.replaceFirstChar { it.uppercase() }).also {
            it.level = 3
            if (juror != null) jury.appoint(it, juror)
        }

    /** A report on a message really sent in a group: dave reports erin. */
    private fun case(text: String): JuryCaseState {
        // The pair is built left to right, so ++n runs before erin's name is made: the first call
        // registers dave1 and erin1, the second dave2 and erin2.
        val (dave, erin) = user("dave${++n}", null) to user("erin$n", null)
        val conv = server.conversations.create("group", "G", dave, listOf(erin))
        server.conversations.post(conv, dave, "text", "大家好")
        // The message that erin posts is the one reported, by dave, with reason 辱骂 and category
        // "abuse". The returned JuryCaseState is the live object that tests vote on and assert
        // against.
        return jury.reportMessage(conv, server.conversations.post(conv, erin, "text", text), dave, "辱骂", "abuse")
    }

    /**
     * Each listed account casts the same vote with no opinion text. In these tests a verdict shows
     * only once a third vote lands, so a call with two voters leaves the case open for the
     * tester's own vote.
     */
    private fun settled(c: JuryCaseState, vote: String, vararg by: Account) = by.forEach { jury.vote(it, c, vote, null) }

    /**
     * The session is saved with a server-issued token before launch, so the app starts signed in.
     * Seeing 规则手册 marks the jury home as loaded.
     */
    private fun open(a: Account) {
        runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(a), User(id = a.id, username = a.username, nickname = a.nickname))) }
        scenario = compose.startMain()
        tap("空间")
        tap("风纪")
        see("规则手册")
    }

    private fun see(text: String) = compose.waitShowing(hasText(text, substring = true), 30_000)

    private fun tap(text: String) {
        // A home entry stays disabled until /jury/me answers; a tap before that is dropped.
        val m = (hasText(text) or hasContentDescription(text)) and isEnabled()
        compose.waitShowing(m, 30_000)
        // Only the first match is clicked. performScrollTo is wrapped in runCatching because a
        // node outside any scrollable container cannot be scrolled to, and the click should still
        // go ahead.
        compose.onAllNodes(m)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * The text field is found by a substring of its placeholder.
     */
    private fun type(placeholder: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(placeholder, substring = true)).performTextInput(text)

    /**
     * The predicate runs while holding the server's monitor, the same lock the tests take around
     * direct edits of server state.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(30_000) { synchronized(server) { what() } }

    @Test
    fun desk_handsTheNextCase_takesTheVote_thenIdlesAndOffersPractice() {
        val (alice, bob, carol) = listOf(user("alice"), user("bob"), user("carol"))
        // Case c already has two l2 votes, from bob and carol, so the tester's l2 vote on the desk
        // is the third and brings the verdict shown at "违规 · L2 一般".
        val c = case("你这个人真没用")
        settled(c, "l2", bob, carol)
        // A second case is fully settled as "none" by three other jurors. It later comes up on the
        // practice page, where 不违规 is the answer that earns 答对了.
        settled(case("今天天气不错"), "none", bob, carol, user("frank"))
        open(alice)
        tap("评审台")
        see("你这个人真没用")
        tap("一般")
        tap("提交：一般违规")
        tap("确认提交")
        see("违规 · L2 一般")
        // The vote taken on the desk is read straight from the server's case object.
        assertEquals("l2", c.vote)
        tap("下一件")
        see("现在没有等你评审的案件")
        tap("去练习场")
        see("今天天气不错")
        tap("不违规")
        see("答对了")
    }

    @Test
    fun desk_showsTheLimitOnceTheDailyVotesAreUsed() {
        val alice = user("alice")
        // With one vote a day, the vote on the first case uses the only slot, so the desk shows
        // the limit text instead of the second case.
        jury.dailyVotes = 1
        settled(case("第一件"), "l1", alice)
        case("第二件")
        open(alice)
        tap("评审台")
        see("24 小时内的评审额度用完了")
    }

    @Test
    fun caseDetail_opinionsAreAddedLikedAnsweredAndReported_andTheVerdictArrivesLive() {
        val (alice, bob, carol) = listOf(user("alice"), user("bob"), user("carol"))
        val c = case("你说话注意点")
        // Bob's opinion text is the one later liked, reported and answered, as checked at the end
        // of the test.
        jury.vote(bob, c, "l1", "看上下文只是抱怨")
        jury.vote(alice, c, "l1", null)
        open(alice)
        tap("我的评审")
        tap("评审 #${c.id}")
        see("看上下文只是抱怨")
        tap("赞 0")
        see("已赞 1")
        tap("举报")
        tap("与案件无关")
        tap("回复")
        type("说说你的看法", "同意，只是抱怨")
        tap("发表")
        see("同意，只是抱怨")
        // Carol's vote, the third l1, is cast from the test while the case page stays open, so the
        // verdict has to reach the page without any tap.
        jury.vote(carol, c, "l1", null)
        see("违规 · L1 轻微")
        val bobs = jury.opinions.values.first { it.authorId == bob.id }
        assertEquals(setOf(alice.id), bobs.likes)
        assertEquals(setOf(alice.id), bobs.reports)
        // The reply typed on the page must hang under bob's opinion through its parentId.
        assertEquals(bobs.id, jury.opinions.values.first { it.authorId == alice.id }.parentId)
    }

    @Test
    fun myVotes_listMyVotesWithTheirVerdicts_andMyStats() {
        val (alice, bob, carol) = listOf(user("alice"), user("bob"), user("carol"))
        val closed = case("甲")
        // The closed case gets three "none" votes including alice's. The pending case below gets
        // only alice's l3 vote and stays open.
        settled(closed, "none", alice, bob, carol)
        val pending = case("乙")
        jury.vote(alice, pending, "l3", null)
        open(alice)
        tap("我的评审")
        see("评审 #${pending.id}")
        see("已定案：不违规")
        see("一致率")
        tap("已定案")
        // Waiting for the pending row to vanish proves the 已定案 filter has applied before the
        // closed row is checked.
        compose.waitUntilDoesNotExist(hasText("评审 #${pending.id}"), 30_000)
        see("评审 #${closed.id}")
    }

    @Test
    fun appeal_seniorsRevokeAPenalty() {
        val (alice, bob) = listOf(user("alice", "senior"), user("bob", "senior"))
        val c = case("滚出去")
        // Three separate jurors settle an l2 penalty, so the appeal is made against a decided
        // case.
        settled(c, "l2", user("j1"), user("j2"), user("j3"))
        val appeal = jury.appeal(c, "我只是在开玩笑")
        // Bob's revoke is already in, so alice's revoke on the page is the one after which 有了结果
        // appears.
        jury.appealVote(bob, appeal, "revoke", null, null)
        open(alice)
        tap("资深合议")
        tap("复审")
        see("申诉理由：我只是在开玩笑")
        tap("撤销处罚")
        tap("提交")
        see("有了结果：撤销处罚")
        assertTrue(c.overturned)
        tap("我的复审")
        see("复审 #${appeal.id}")
    }

    @Test
    fun bulletin_listsPublishedCases_andOpensOne() {
        val alice = user("alice", null)
        val post = buildJsonObject { put("content", "加我领红包") }
        // A case on a post rather than a message: the post JSON carries the content shown on the
        // detail page, and the reason map {广告: 2} gives the row title "举报理由：广告 ×2（2 人举报）".
        val c = jury.openCase("post", mapOf("广告" to 2), post = post, category = "spam")
        settled(c, "l1", user("j1"), user("j2"), user("j3"))
        // Moves the close time 80 hours back so the case is old enough to be listed on the
        // bulletin. The !! relies on the three votes above having closed the case.
        c.closedAt = c.closedAt!!.minus(Duration.ofHours(80))
        open(alice)
        tap("公示栏")
        tap("公开动态 · 举报理由：广告 ×2（2 人举报）")
        see("加我领红包")
    }

    @Test
    fun ranking_showsJurorsByPoints() {
        val (alice, bob, carol) = listOf(user("alice"), user("bob"), user("carol"))
        settled(case("丙"), "l1", alice, bob, carol)
        open(alice)
        tap("排行榜")
        // The nickname comes from user(), which capitalises the first letter.
        see("Carol")
        // My own row reads as me.
        compose.waitShowing(hasText("我"), 30_000)
    }

    @Test
    fun handbook_showsTheRulesAndTheGuide() {
        // The account has no jury tier, yet the handbook still opens from the jury home.
        open(user("alice", null))
        tap("规则手册")
        see("广告引流")
        see("累计 6 分")
        tap("委员须知")
        see("任期 30 天")
    }

    @Test
    fun hall_proposalIsPostedVotedAndCommented_andACommentReported() {
        val (alice, bob) = listOf(user("alice"), user("bob"))
        open(alice)
        tap("议事厅")
        tap("发帖")
        tap("提案")
        type("标题", "评审额度")
        type("正文", "建议把每日额度调高一些")
        tap("发布")
        see("进行中")
        tap("评审额度")
        tap("赞成")
        see("你投了：赞成")
        // single() also asserts that the proposal just posted is the only post.
        val post = jury.posts.values.single()
        // Bob's comment is put straight into the server's map, under the lock, with an id from
        // nextId(). It is the comment reported below, which the last assertion checks through
        // reporters.
        synchronized(server) { HallCommentState(server.nextId(), post.id, bob.id, null, "不同意", Instant.now()).let { jury.comments[it.id] = it } }
        type("写评论", "附议")
        tap("发表评论")
        see("附议")
        tap("举报")
        tap("广告或无关内容")
        tap("提交举报")
        see("已举报，管理员会尽快处理")
        // Tapping 赞成 is stored as "yes" against alice's id.
        assertEquals(mapOf(alice.id to "yes"), post.votes.toMap())
        assertEquals(setOf(alice.id), jury.comments.values.first { it.authorId == bob.id }.reporters)
    }

    @Test
    fun precedent_isMarkedOnASettledCase_andReadInThePrecedentBook() {
        // Alice is a senior and also one of the three l2 voters, so the settled case shows her the
        // 标为判例 action.
        val alice = user("alice", "senior")
        val c = case("你妈的")
        settled(c, "l2", alice, user("j1"), user("j2"))
        open(alice)
        tap("我的评审")
        tap("评审 #${c.id}")
        tap("标为判例")
        type("一句话", "辱骂他人按一般违规")
        type("这类情况", "针对个人的贬低和辱骂，即使在玩笑语境里也按一般违规处理。")
        tap("保存")
        see("这个案件被标为判例")
        tap("辱骂他人按一般违规")
        see("裁判要旨")
        see("来自评审 #${c.id}")
        // The saved precedent refers to the same case object that was marked.
        assertEquals(c, jury.precedents.values.single().case)
    }

    @Test
    fun badgeSetting_hidesMyJuryBadge() {
        val alice = user("alice")
        // The appointment writes the tier as a JSON string, so toString yields it in quotes and
        // trim('"') removes them.
        assertEquals("trainee", alice.fields["jury_badge"]?.toString()?.trim('"'))
        open(alice)
        tap("我的成长")
        compose.waitUntilAtLeastOneExists(isToggleable(), 30_000)
        // The first toggleable node on the growth page is taken as the badge switch.
        compose.onNode(isToggleable()).apply { runCatching { performScrollTo() } }.performClick()
        // Hiding the badge removes the field rather than storing false.
        waitFor { alice.fields["jury_badge"] == null }
    }
}
