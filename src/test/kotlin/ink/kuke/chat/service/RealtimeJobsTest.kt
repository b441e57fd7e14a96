/*
 * Exercises the realtime link with `alice` signed in and a direct chat with `bob` that already
 * holds one message. The stub server drops sockets, posts `bob`'s messages and records reads,
 * while the test reads notifications from the system tray. The catch-up worker is built by hand
 * and run through doWork. Launch and new-intent paths are checked for invite links and
 * notification extras. Two plain tests call Notifier.shouldNotify and InviteLinks.tokenOf
 * directly.
 */
package ink.kuke.chat.service

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Configuration
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.MainActivity
import ink.kuke.chat.feature.invite.InviteLinks
import ink.kuke.chat.closeApp
import ink.kuke.chat.launchApp
import ink.kuke.chat.see
import ink.kuke.chat.storeSession
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.Conv
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.tap
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The realtime link, its service and notifications, the catch-up worker and the links that open screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class RealtimeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The application object, used for its system services, preferences and graph.
     */
    private val app = ApplicationProvider.getApplicationContext<KukeApp>()
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-2", "Bob")
    /**
     * Set in signedIn before each test, because the conversation is created there.
     */
    private lateinit var chat: Conv

    /** Messages shown in the system tray, by conversation. */
    private fun tray() = app.getSystemService(NotificationManager::class.java).activeNotifications
        .filter { it.tag == "conversation" }.map { it.notification.extras.getCharSequence("android.text").toString() }

    /**
     * Posts as `bob` under the server's lock and returns the stored message, whose id later checks
     * compare against.
     */
    private fun post(text: String) = synchronized(server) { server.conversations.post(chat, bob, "text", text) }

    @Before
    fun signedIn() {
        // The notification permission is granted up front so the app may post to the tray.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        chat = server.conversations.direct(alice, bob)
        post("在吗")
        // Stored last, so the app opens signed in as `alice` with 在吗 already waiting.
        storeSession(server, alice)
    }

    @After
    fun close() = closeApp()

    @Test
    fun theLinkReconnectsRunsItsServiceAndNotifiesNewMessagesUntilRead() {
        compose.launchApp()
        compose.waitUntil(10_000) { server.connected(alice.id) }
        // Builds the service from the intent the app started, then runs its start command so its
        // foreground notification can be read.
        val service = Robolectric.buildService(RealtimeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val foreground = shadowOf(service.get()).lastForegroundNotification
        assertEquals(Notifier.CHANNEL_SERVICE, foreground.channelId)
        // Dropping the socket must lead to a fresh connection before `bob`'s next message is
        // posted.
        server.disconnect(alice.id)
        compose.waitUntil(10_000) { server.connected(alice.id) }
        post("晚上一起吃饭")
        compose.see("晚上一起吃饭")
        compose.waitUntil(10_000) { tray() == listOf("晚上一起吃饭") }
        compose.tap("Bob")
        // Opening the chat with `bob` clears its notification.
        compose.waitUntil(10_000) { tray().isEmpty() }
        // A message in the conversation on screen is read there, not notified.
        val seen = post("到了")
        compose.waitUntil(10_000) { chat.members.getValue(alice.id).lastReadId == seen.id }
        // The per-conversation mark of what was notified stays below the read message, showing
        // that message was never notified.
        assertTrue(app.getSharedPreferences("notified_up_to", 0).getLong(chat.id.toString(), 0) < seen.id)
        service.destroy()
    }

    @Test
    fun catchUpNotifiesOnlyWhatItHasNotNotifiedBefore() {
        compose.launchApp()
        compose.waitUntil(10_000) { server.connected(alice.id) }
        // The worker runs for a link that is down.
        app.graph.realtime.stop()
        // The first run notifies the pre-existing 在吗. After the tray is cleared a second run posts
        // nothing, and a third shows only the new 还在吗.
        assertEquals(ListenableWorker.Result.success(), catchUp())
        assertEquals(listOf("在吗"), tray())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        catchUp()
        assertTrue(tray().isEmpty())
        post("还在吗")
        catchUp()
        assertEquals(listOf("还在吗"), tray())
    }

    private fun catchUp(): ListenableWorker.Result = runBlocking {
        // Hand-built WorkerParameters with empty input, fresh executors, and progress and
        // foreground updaters that return unset futures, so doWork runs without WorkManager.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default, WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
            Configuration.Builder().build().workerFactory, { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() },
        )
        CatchUpWorker(app, params).doWork()
    }

    @Test
    fun anInviteLinkAndANotificationOpenTheirScreensAlsoOnNewIntent() {
        val view = { url: String -> Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java) }
        // A custom-scheme invite link at launch leads to the 邀请链接已失效 screen.
        val scenario = compose.launchApp(view("kukechat://invite/abc123def"))
        compose.see("邀请链接已失效")
        // Hands a later intent to the running activity, as a second open while it is showing
        // would.
        fun deliver(intent: Intent) = scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        // The conversation-id extra opens that chat, recognised by its first message.
        deliver(Intent(app, MainActivity::class.java).putExtra("kukechat_conversation_id", chat.id))
        compose.see("在吗")
        // An https join link delivered on a new intent also reaches the invite screen.
        deliver(view("https://chat-api.service.example/join?invite=xyz789abc"))
        compose.see("邀请链接已失效")
    }

    @Test
    fun onlyOthersLiveMessagesOutsideTheChatOnScreenOfALoudConversationAreNotified() {
        // As the cases show, the arguments after the message are the viewer's id, the conversation
        // on screen or null, and whether the app is in the foreground. A message from the viewer,
        // a recalled message or a silent conversation is never notified.
        val c = Conversation(7)
        val m = Message(1, 7, senderId = 2)
        assertTrue(Notifier.shouldNotify(c, m, 1, 8, true))
        assertTrue(Notifier.shouldNotify(c, m, 1, 7, false)) // open, but the app is in the background
        assertFalse(Notifier.shouldNotify(c, m, 1, 7, true))
        assertFalse(Notifier.shouldNotify(c, m, 2, null, false))
        assertFalse(Notifier.shouldNotify(c, m.copy(recalledAt = ""), 1, null, false))
        assertFalse(Notifier.shouldNotify(c.copy(messageSetting = "silent"), m, 1, null, false))
    }

    @Test
    fun inviteLinksYieldTheirTokenInEachForm() {
        // Path, token-query and invite-query forms all yield the token, with surrounding spaces
        // trimmed. The three-character abc, an encoded space, another scheme and null all give
        // null.
        assertEquals("abc123def", InviteLinks.tokenOf("kukechat://invite/abc123def"))
        assertEquals("abc123def", InviteLinks.tokenOf("kukechat://invite?token=abc123def"))
        assertEquals("abc_12-3", InviteLinks.tokenOf(" https://chat-api.service.example/g?invite=abc_12-3 "))
        assertEquals("abc123def", InviteLinks.tokenOf("kukechat://join?invite=abc123def"))
        assertNull(InviteLinks.tokenOf("kukechat://invite/abc"))
        assertNull(InviteLinks.tokenOf("https://chat-api.service.example/g?invite=a%20b%20c%20d"))
        assertNull(InviteLinks.tokenOf("ftp://host/x?invite=abc123def"))
        assertNull(InviteLinks.tokenOf(null))
    }
}
