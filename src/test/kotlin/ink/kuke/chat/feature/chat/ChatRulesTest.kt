/*
 * Checks chat rules under Robolectric: the minute gap between messages, reading red-packet config
 * JSON, paging and jumping in ChatController against a server from stubServer(), the voice-take
 * lifecycle, the recent-reaction list and parsing of search conversations. The paging test saves a
 * session in the app graph before any load, because the controller's requests go out as alice. The
 * voice test moves time with ShadowSystemClock and reads the toast that a dropped take shows
 * through ShadowToast.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.feature.search.parseConversation
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stubServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * Builds a message that differs only in its timestamp, so gapMinutes sees nothing but
     * createdAt.
     */
    private fun at(createdAt: String) = Message(id = 1, conversationId = 1, createdAt = createdAt)

    @Test
    fun theTimeLineGapIsTheWholeMinutesBetweenTwoMessagesEitherWayAndZeroWhenATimeIsUnreadable() {
        // 10:00:00 to 10:05:59 is 5 minutes 59 seconds, and the expected 5 shows that partial
        // minutes are dropped, not rounded.
        assertEquals(5L, gapMinutes(at("2024-05-01T10:00:00Z"), at("2024-05-01T10:05:59Z")))
        // Out-of-order neighbours still give a positive gap.
        assertEquals(90L, gapMinutes(at("2024-05-01T11:30:00Z"), at("2024-05-01T10:00:00Z")))
        // An empty createdAt cannot be parsed, and the rule answers 0 rather than throwing.
        assertEquals(0L, gapMinutes(at(""), at("2024-05-01T10:00:00Z")))
    }

    /**
     * Parses a JSON literal into the object form that the parse functions take.
     */
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun redPacketLimitsAreReadFromLimitsOrTheTopLevelAndMissingOnesFallBack() {
        // Here the limits sit in a nested limits object, next to the top-level enabled, sent_today
        // and features keys.
        val nested = parseConfig(json("""{"enabled":false,"sent_today":3,"features":["chain","voice"],"limits":{"max_total":500,"max_count":10}}"""))
        assertEquals(false, nested.enabled)
        assertEquals(3, nested.sentToday)
        assertEquals(setOf("chain", "voice"), nested.features)
        assertEquals(500, nested.limits.maxTotal)
        assertEquals(10, nested.limits.maxCount)
        // Absent limits take the defaults.
        assertEquals(1, nested.limits.minEach)

        // The same limit keys sit at the top level, with no limits object and no enabled key, and
        // the asserts show that enabled then defaults to true.
        val flat = parseConfig(json("""{"max_total":800,"daily_limit":5}"""))
        assertTrue(flat.enabled)
        assertEquals(800, flat.limits.maxTotal)
        assertEquals(5, flat.limits.dailyLimit)

        // A null config still yields a value, with an empty feature set.
        assertTrue(parseConfig(null).features.isEmpty())
    }

    @Test
    fun historyPagesStopAtAShortPageAndAJumpLoadsTheWindowAroundItsTarget() = runBlocking {
        // Eighty messages from bob give one full page of 50 and then a short page of 30, which
        // marks the start.
        val server = stubServer()
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val bob = server.accounts.register("bob", "secret-1", "Bob")
        val chat = server.conversations.direct(alice, bob)
        val sent = (1..80).map { server.conversations.post(chat, bob, "text", "第${it}条") }
        val graph = (ApplicationProvider.getApplicationContext<Context>() as KukeApp).graph
        // The controller takes its token from the application's graph, so the session has to be
        // there before the first load.
        graph.session.save(Session(server.accounts.issueToken(alice), User(alice.id, alice.username, alice.nickname)))
        // Each call builds a new controller bound to this runBlocking scope, so the paging and
        // jumping cases share no loaded rows.
        val chatOf = { ChatController(graph, chat.id, this) }
        fun ids(c: ChatController) = c.messages.map { it.id }
        // The newest page, then the page before it, which is short: the start is reached.
        val paged = chatOf()
        paged.loadLatest()
        assertEquals(sent.takeLast(50).map { it.id }, ids(paged))
        paged.loadOlder()
        // loadOlder returns before its page arrives, so the test polls loadingOlder until the
        // background load ends.
        while (paged.loadingOlder.value) delay(20)
        assertEquals(sent.map { it.id }, ids(paged))
        assertTrue(paged.reachedStart.value)
        // A target near the start: its window holds what lies before it and stays pinned at its newest row.
        val jumped = chatOf()
        // jumpTo returns null on success and an error text otherwise. The asserts fit a window of
        // up to 25 rows on each side: index 2 gives indices 0 to 27, two rows before it and 25
        // after. That reaches the start, and the last row, index 27, becomes contextEdgeId.
        assertNull(jumped.jumpTo(sent[2].id))
        assertEquals(sent.take(28).map { it.id }, ids(jumped))
        assertTrue(jumped.reachedStart.value)
        assertEquals(sent[27].id, jumped.contextEdgeId.value)
        // Near the newest end the window goes live.
        assertNull(jumped.jumpTo(sent[70].id))
        // Index 70 gives indices 45 to 79, which is 25 rows before it and the nine up to the
        // newest, so the window meets the live end and contextEdgeId is cleared.
        assertEquals(sent.drop(45).map { it.id }, ids(jumped))
        assertFalse(jumped.reachedStart.value)
        assertNull(jumped.contextEdgeId.value)
        // A message deleted for me can't be reached; the window stays as it was.
        sent[40].hiddenFor += alice.id
        // Hiding the message for alice lets the search find it while its context load fails. The
        // returned text reports this, and the earlier window is kept.
        assertEquals("已找到该消息，但无法加载它所在的上下文窗口。", jumped.jumpTo(sent[40].id))
        assertEquals(sent.drop(45).map { it.id }, ids(jumped))
    }

    @Test
    fun aVoiceTakeUnderASecondIsDroppedAndALongerOneIsSentOnce() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val sent = mutableListOf<Long>()
        // Dispatchers.Unconfined runs the session's coroutines inline, so each finish has taken
        // effect before the next assertion.
        val session = VoiceSession(context, CoroutineScope(Dispatchers.Unconfined))
        // Replaces the upload with a recorder of the durations; returning true reports the send as
        // done.
        session.send = { _, ms, _ -> sent += ms; true }
        assertTrue(session.start())
        // One take at a time.
        assertFalse(session.start())
        // 900 ms is under one second, so the take is dropped and a toast is shown instead of a
        // send.
        ShadowSystemClock.advanceBy(Duration.ofMillis(900))
        session.finish(send = true)
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast())
        assertTrue(session.start())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        session.finish(send = true)
        // A second finish (the release after an auto-send) sends nothing more.
        session.finish(send = true)
        // Only the 1500 ms take reached send, and only once.
        assertEquals(listOf(1500L), sent)
        assertEquals(VoiceSession.Phase.Idle, session.phase)
    }

    @Test
    fun recentReactionsKeepEachEmojiOnceNewestFirst() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Remembering 👍 a second time moves it to the front instead of adding a second entry.
        ReactionRecents.remember(context, "👍")
        ReactionRecents.remember(context, "❤️")
        ReactionRecents.remember(context, "👍")
        assertEquals(listOf("👍", "❤️"), ReactionRecents.read(context))
    }

    @Test
    fun aSearchHitsConversationTakesItsTitleFromTheFirstNonBlankSource() {
        // A blank display_title is skipped in favour of title.
        assertEquals("读书会", parseConversation(json("""{"id":7,"type":"group","display_title":" ","title":"读书会"}"""))!!.displayTitle)
        // A direct chat with no title falls back to the peer's nickname.
        val direct = parseConversation(json("""{"id":8,"type":"direct","direct_user":{"id":2,"username":"bob","nickname":"Bob"}}"""))!!
        assertEquals("Bob", direct.displayTitle)
        assertFalse(direct.isGroup)
        // With no title and an unreadable peer, the title is built from the id.
        assertEquals("会话 9", parseConversation(json("""{"id":9,"type":"direct","direct_user":{"bad":true}}"""))!!.displayTitle)
        // An entry without an id is dropped.
        assertNull(parseConversation(json("""{"title":"x"}""")))
    }
}
