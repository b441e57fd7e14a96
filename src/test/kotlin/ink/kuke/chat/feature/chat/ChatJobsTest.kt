/*
 * Drives the chat screens end to end under Robolectric, each test starting from MainActivity. A
 * test seeds the server's conversations, accounts, media or polls, signs in through the kit's
 * signIn, acts through the kit's press, type, hold and fillLast helpers, then checks the server's
 * own records as well as the screen. Every wait goes through the kit's until, which idles the main
 * looper between checks, so work the app posts to the main dispatcher gets to run. JUnit builds a
 * fresh instance per test, so each test gets its own server and accounts, and the scenario kept in
 * app is closed after it.
 */
package ink.kuke.chat.feature.chat

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.stub.StubSticker
import ink.kuke.chat.stub.stickers
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.robolectric.shadows.ShadowSystemClock
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.doubleClick
import ink.kuke.chat.stub.groupFiles
import ink.kuke.chat.stub.social
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.booleanOrNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onFirst
import ink.kuke.chat.stub.Account
import ink.kuke.chat.MainActivity
import ink.kuke.chat.stubServer
import androidx.test.core.app.ActivityScenario
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.polls
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat jobs, each from MainActivity against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ChatJobsTest {
    /**
     * An empty rule: it starts no activity itself, which leaves signIn free to save the session
     * before MainActivity launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Declared before the accounts below, because property initializers run in order and register
     * needs the server to exist.
     */
    private val server = stubServer()
    /**
     * Set by signIn so close can end the activity; it stays null in a test that never signs in,
     * and close then does nothing.
     */
    private var app: ActivityScenario<MainActivity>? = null

    @After fun close() { app?.close() }

    /**
     * Wraps the kit's signIn so every started scenario is recorded for close.
     */
    private fun signIn(who: Account) = compose.signIn(server, who).also { app = it }
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-1", "Bob")

    /** [who]'s own realtime link, as their client opens it. */
    private fun socketOf(who: Account) = OkHttpClient().newWebSocket(
        Request.Builder().url("wss://chat-api.service.example/ws?token=" + server.accounts.issueToken(who)).build(),
        object : WebSocketListener() {},
    )

    @Test
    fun openAChatShowsTheUnreadDividerTypingAndLiveMessagesAndSends() {
        val chat = server.conversations.direct(alice, bob)
        // Sixty messages from Bob, oldest first, so sent[0] is 第1条 and sent[59] is 第60条.
        val sent = (1..60).map { server.conversations.post(chat, bob, "text", "第${it}条") }
        // Alice has read up to sent[54], so the five messages sent[55] to sent[59] are unread,
        // which is the 5 the list shows.
        chat.members.getValue(alice.id).lastReadId = sent[54].id
        signIn(alice)
        compose.shows("第60条")
        compose.shows("5")
        compose.press("Bob")
        compose.shows("以下是新消息")
        val bobSocket = socketOf(bob)
        // Bob's typing frame is only forwarded once the server counts him as connected, so the
        // test waits for that before sending.
        compose.until { server.connected(bob.id) }
        bobSocket.send("""{"type":"typing","conversation_id":${chat.id}}""")
        compose.shows("Bob 正在输入…")
        server.conversations.post(chat, bob, "text", "在吗")
        compose.shows("在吗")
        compose.type("在的")
        compose.press("发送")
        compose.until { chat.messages.any { it.senderId == alice.id && it.content == "在的" } }
        // Opening the chat and sending moves Alice's read marker to the newest message, her own
        // reply.
        assertEquals(chat.messages.last().id, chat.members.getValue(alice.id).lastReadId)
        // Scrolled back to the oldest row of the first page, the list loads the page before it.
        val list = compose.onNode(hasScrollToIndexAction())
        // The first page holds the newest 50, indices 10 to 59, so sent[10] is its oldest row.
        list.performScrollToKey(sent[10].id)
        // The scroll throws while sent[0] is not yet in the list, so the check keeps retrying
        // until the earlier page has loaded.
        compose.until { runCatching { list.performScrollToKey(sent[0].id) }.isSuccess }
        compose.shows("第1条")
        // Closes with the normal closure code so the socket does not outlive the test.
        bobSocket.close(1000, null)
    }

    @Test
    fun sendsAnImageACameraPhotoAStickerAndRetriesATextThatFailed() {
        val group = server.conversations.create("group", "周末群", bob, listOf(alice))
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The server serves this blue PNG when the app fetches sticker 9.
        server.stickers.files["9.png"] = "image/png" to picture(File(context.cacheDir, "s.png"), Color.BLUE).readBytes()
        // Puts sticker 9 among Alice's favourites, so the sticker panel holds one item.
        server.stickers.of(alice) += StubSticker(9, "9.png", "image/png")
        // The host's part: the manifest's file provider, which the camera writes through.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = "ink.kuke.chat.fileprovider"; grantUriPermissions = true })
        // The scenario is kept here because answer needs it to reply to the picker and the camera.
        val app = signIn(alice)
        compose.press("周末群")
        fun sentOf(type: String) = group.messages.filter { it.senderId == alice.id && it.type == type }
        // A text refused while the group is muted stays in the outbox until it is sent again.
        group.fields["all_muted"] = JsonPrimitive(true)
        compose.type("开会了")
        compose.press("发送")
        compose.shows("重发")
        // The flag is cleared before resending, so the second attempt goes through.
        group.fields.remove("all_muted")
        compose.press("重发")
        compose.until { group.messages.any { it.content == "开会了" } }
        // An image from the picker, then a photo from the camera.
        compose.press("更多")
        compose.press("图片")
        // The picker's answer is a file URI to a fresh red 8 by 8 PNG.
        app.answer { Intent().setData(Uri.fromFile(picture(File(context.cacheDir, "pick.png")))) }
        compose.press("发送")
        compose.until { sentOf("image").size == 1 }
        compose.press("更多")
        compose.press("拍照")
        // The camera writes through the EXTRA_OUTPUT URI it was handed; CameraShots maps that URI
        // back to its file, the picture is written there, and the result carries no data, as a
        // camera's does.
        app.answer { picture(CameraShots.fileOf(context, it.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!); null }
        compose.press("发送")
        compose.until { sentOf("image").size == 2 }
        // Every sent image's content ends in a media key the server holds, so both images were
        // uploaded before being sent.
        assertTrue(sentOf("image").all { server.conversations.media.containsKey(it.content.substringAfterLast('/')) })
        // A favourite sticker.
        compose.press("表情")
        // Waits for the favourites to load, so the last clickable node is then the single sticker.
        compose.until { FavoriteStickers.items?.size == 1 }
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        compose.until { sentOf("image").size == 3 }
        // A sticker is sent as an image message marked with a sticker flag in its metadata.
        assertEquals(true, (sentOf("image").last().metadata?.get("sticker") as JsonPrimitive).booleanOrNull)
    }

    @Test
    fun sendsVoiceAndAFileThroughTheOutbox() {
        val group = server.conversations.create("group", "周末群", bob, listOf(alice))
        // Group files come with a paid tier, which only the test's own call grants.
        group.fields["plus_tier"] = JsonPrimitive("pro")
        group.fields["plus_expires_at"] = JsonPrimitive(Instant.now().plus(30, ChronoUnit.DAYS).toString())
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Both permissions are granted up front, so no permission dialog interrupts the recording
        // or the upload.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = "ink.kuke.chat.fileprovider"; grantUriPermissions = true })
        val app = signIn(alice)
        compose.press("周末群")
        fun sentOf(type: String) = group.messages.filter { it.senderId == alice.id && it.type == type }
        // Voice: hold the strip for two seconds and let go. The recording overlay asks for a frame
        // on every frame, so the test clock stands still while the strip is held.
        compose.press("语音")
        // The voice button swaps the text field for a hold-to-talk strip.
        compose.shows("按住说话")
        val strip = compose.onNode(hasText("按住说话"))
        // With the overlay asking for a frame every frame, an advancing test clock would never go
        // idle; pausing it lets the press and the release go through.
        compose.mainClock.autoAdvance = false
        strip.performTouchInput { down(center) }
        // Advancing the system clock, not the compose clock, gives the recording its two seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        strip.performTouchInput { up() }
        // Turned back on so the later waits see recomposition again.
        compose.mainClock.autoAdvance = true
        compose.until { sentOf("voice").size == 1 }
        assertTrue(server.conversations.media.containsKey(sentOf("voice").single().content.substringAfterLast('/')))
        // A file from the document picker, uploaded straight to the group's space.
        val notes = File(context.cacheDir, "notes.txt").apply { writeText("周六九点集合") }
        compose.press("更多")
        compose.press("文件")
        // answer takes the next started activity and would find none if it ran before the picker
        // opened.
        compose.started(app)
        // The document comes back as a content URI from the file provider created above, as a real
        // picker would return it.
        app.answer { Intent().setData(FileProvider.getUriForFile(context, "ink.kuke.chat.fileprovider", notes)) }
        compose.until { sentOf("file").any { it.content == "notes.txt" } }
        // The file's bytes land in the group's file space unchanged.
        assertEquals("周六九点集合", String(server.groupFiles.of(group).single().bytes))
    }

    @Test
    fun jumpsToAMessageFromTheChatsSearchAndFromTheGlobalSearch() {
        val direct = server.conversations.direct(alice, bob)
        val group = server.conversations.create("group", "读书会", bob, listOf(alice))
        // The hits lie before the first page of 50: the chat fetches a window around each.
        (1..60).forEach { server.conversations.post(direct, bob, "text", if (it == 3) "老地方的灯塔" else "第${it}条") }
        (1..60).forEach { server.conversations.post(group, bob, "text", if (it == 3) "暗号是蓝色" else "群第${it}条") }
        signIn(alice)
        // The chat's own search, then a tap on the hit scrolls back to it.
        compose.press("Bob")
        compose.press("搜索聊天记录")
        compose.fillLast("灯塔")
        compose.press("老地方的灯塔", substring = true)
        // 第2条 sits next to the hit, so seeing it shows that the window around message 3 was
        // loaded.
        compose.shows("第2条")
        // The global search lists the group, whose search opens the chat at the hit.
        compose.press("返回")
        compose.press("搜索")
        compose.fillLast("暗号")
        compose.press("读书会")
        compose.press("暗号是蓝色", substring = true)
        // Likewise 群第2条 shows the group opened around message 3.
        compose.shows("群第2条")
    }

    @Test
    fun pokesAMemberFromTheirMessageAndReportsAMessage() {
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        val meet = server.conversations.post(group, bob, "text", "周五见")
        signIn(alice)
        compose.press("读书会")
        compose.shows("周五见")
        // A double tap on the avatar beside Bob's message pokes him.
        compose.onAllNodes(hasText("B") and hasClickAction()).onFirst().performTouchInput { doubleClick() }
        compose.shows("Alice 戳了戳 Bob")
        // The poke is stored as a system message naming Bob in poke_user_id.
        assertTrue(group.messages.any { it.type == "system" && it.metadata?.get("poke_user_id") == JsonPrimitive(bob.id) })
        // Report the message from its actions, with the first reason.
        compose.hold("周五见")
        compose.press("举报")
        compose.press("提交举报")
        // The report carries both the message and its sender.
        compose.until { server.social.reports.any { it["message_id"] == JsonPrimitive(meet.id) && it["reported_user_id"] == JsonPrimitive(bob.id) } }
    }

    /**
     * Swipes the first clickable row that contains the text, after waiting for it to be shown.
     */
    private fun swipe(row: String) {
        compose.shows(row)
        compose.onAllNodes(hasText(row, substring = true) and hasClickAction()).onFirst().performTouchInput { swipeLeft() }
    }

    @Test
    fun theListPinsAndMutesAConversationLeavesAGroupAndClosesATemporaryChat() {
        val group = server.conversations.create("group", "周末群", bob, listOf(alice))
        // A direct chat marked temporary, which a left swipe closes.
        val temp = server.conversations.direct(alice, bob).apply { temporary = true }
        server.conversations.post(group, bob, "text", "周六爬山")
        signIn(alice)
        // The list row previews the group's last message with its sender's name.
        compose.shows("Bob：周六爬山")
        val mine = group.members.getValue(alice.id)
        compose.hold("周末群")
        compose.press("置顶")
        compose.until { mine.pinned }
        compose.hold("周末群")
        compose.press("消息免打扰")
        // Muting sets both fields on Alice's membership: silent as the message setting and
        // do-not-disturb.
        compose.until { mine.messageSetting == "silent" && mine.doNotDisturb }
        // Leave the group from its swiped-open row, close the temporary chat by swiping it away.
        swipe("周末群")
        compose.press("退出")
        // The first 退出 only opens the confirmation; the second press confirms.
        compose.shows("退出后不再收到这个群的消息。")
        compose.press("退出")
        // Checks both sides: Alice is out of the server's member list and the row has left the
        // screen.
        compose.until { alice.id !in group.members && compose.onAllNodes(hasText("周末群")).fetchSemanticsNodes().isEmpty() }
        swipe("Bob")
        // Closing sets closed on Alice's membership of the temporary chat, and Bob's row
        // disappears.
        compose.until { temp.members.getValue(alice.id).fields["closed"] != null && compose.onAllNodes(hasText("Bob")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun actsOnMessagesReactQuoteBookmarkFeatureTranscribeRecallDeleteAndForward() {
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        val direct = server.conversations.direct(alice, bob)
        val read = server.conversations.post(group, bob, "text", "第一章读完了")
        // Bob has already reacted, so the chip reads 👍 1 and Alice's tap makes it 2.
        read.reactions["👍"] = linkedSetOf(bob.id)
        val voice = server.conversations.post(group, bob, "voice", "/uploads/messages/v.m4a",
            buildJsonObject { put("voice", buildJsonObject { put("duration_ms", 3000) }) })
        // The server returns this transcript when the voice message is transcribed.
        server.conversations.speech[voice.content] = "周五下午三点"
        val meet = server.conversations.post(group, bob, "text", "周五见")
        server.conversations.post(group, bob, "text", "记得带书")
        signIn(alice)
        compose.press("读书会")
        // React by joining a reaction, quote a message in a reply.
        compose.press("👍 1")
        compose.shows("👍 2")
        compose.until { alice.id in read.reactions.getValue("👍") }
        compose.hold("周五见")
        compose.press("回复")
        compose.shows("回复 Bob：周五见")
        compose.type("好的")
        compose.press("发送")
        compose.until { group.messages.any { it.content == "好的" } }
        // Read right after the wait above, so the last message is Alice's reply.
        val reply = group.messages.last()
        // The reply's quote points back at Bob's 周五见.
        assertEquals(meet.id, (reply.metadata?.get("quote") as JsonObject)["message_id"].toString().toLong())
        // Bookmark, feature, transcribe.
        compose.hold("第一章读完了")
        compose.press("收藏")
        compose.until { alice.id in read.bookmarkedBy }
        compose.hold("第一章读完了")
        compose.press("设为精华")
        compose.until { read.featured }
        // The voice bubble is found by its duration label.
        compose.hold("3\"")
        compose.press("转文字")
        compose.shows("周五下午三点")
        // Recall my reply, delete another for me.
        compose.hold("好的")
        compose.press("撤回")
        compose.until { reply.recalledAt != null }
        compose.hold("周五见")
        compose.press("删除")
        // Deleting for oneself adds Alice to the message's hiddenFor without removing the message.
        compose.until { alice.id in meet.hiddenFor }
        // Select two messages and forward them as one bundle.
        compose.hold("第一章读完了")
        compose.press("多选")
        // In selection mode, tapping 记得带书 adds it to 第一章读完了.
        compose.press("记得带书")
        compose.press("转发")
        compose.shows("转发 2 条消息给")
        compose.press("Bob")
        compose.until { direct.messages.any { it.type == "forward_bundle" } }
        // A bundle carries one snapshot for each selected message, two here.
        val bundle = direct.messages.last().metadata!!["snapshots"] as JsonArray
        assertEquals(2, bundle.size)
    }

    @Test
    fun aPollIsCreatedVotedOnClosedAndShowsItsVoters() {
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        signIn(alice)
        compose.press("读书会")
        compose.press("更多")
        compose.press("投票")
        compose.shows("投票标题（最多 80 字）")
        // The sheet's fields come last: the title, then the two options.
        compose.fillLast("哪天聚会", "周六", "周日")
        compose.press("发起投票")
        compose.until { server.polls.byId.values.any { it.convId == group.id } }
        // The sheet, titled 发起投票, closes once the app has the host's answer; until then its
        // option fields are the last 周六 on screen.
        compose.until { compose.onAllNodes(hasText("发起投票")).fetchSemanticsNodes().isEmpty() }
        // Only this test's poll exists, so it is the single entry.
        val poll = server.polls.byId.values.single()
        assertEquals(listOf("周六", "周日"), poll.options.map { it.second })
        compose.press("周六")
        // A vote is recorded by option id, the first element of each option pair.
        compose.until { poll.votes[alice.id] == setOf(poll.options[0].first) }
        compose.press("结束投票")
        compose.until { poll.closedAt != null }
        // With the poll closed, the voter link summarises one voter.
        compose.press("1 人已投 · 查看投票人")
        compose.shows("周六 · 1")
        compose.shows("Alice")
    }
}
