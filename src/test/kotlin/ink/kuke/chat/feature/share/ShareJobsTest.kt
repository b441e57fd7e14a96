package ink.kuke.chat.feature.share

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.feature.group.endApp
import ink.kuke.chat.feature.group.startAs
import ink.kuke.chat.feature.group.tap
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sharing from another app: a SEND intent opens the share screen, a chat is picked and the text is sent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ShareJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private var scenario: ActivityScenario<*>? = null

    @After
    fun close() = endApp(scenario)

    @Test
    fun sharedTextGoesToThePickedGroup() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val group = server.conversations.create("group", "读书会", alice)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "一篇好文章")
            .setClass(ApplicationProvider.getApplicationContext(), ShareActivity::class.java)
        scenario = compose.startAs(server, alice, send)
        compose.tap("读书会")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("发送") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("发送")
        // Sent, the share screen closes; its queued post then runs on the main looper, which no
        // screen idles any more.
        compose.waitUntil(30_000) {
            if (scenario?.state == Lifecycle.State.DESTROYED) shadowOf(Looper.getMainLooper()).idle()
            synchronized(server) { group.messages.any { it.content == "一篇好文章" } }
        }
    }
}
