package ink.kuke.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: Robolectric creates KukeApp and launches MainActivity against the stand-in API host;
 * the texts of the first screen are printed and a screenshot of it is written under target/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StubServer.shared()

    @Test
    fun startsToSignInWithoutASession() {
        runBlocking { SessionStore(context).clear() }
        val texts = start("start.png") { "忘记密码？" in it }
        assertTrue(texts.toString(), "用户名" in texts && "密码" in texts)
        assertFalse(texts.toString(), "空间" in texts)
    }

    @Test
    fun startsToTheTabsWithAStoredSession() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val user = User(id = alice.id, username = alice.username, nickname = alice.nickname)
        runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(alice), user)) }
        val texts = start("start-tabs.png") { "空间" in it }
        assertTrue(texts.toString(), "聊天" in texts)
        assertFalse(texts.toString(), "忘记密码？" in texts)
    }

    /**
     * Launches MainActivity, waits until [shown] holds for the texts on screen (or 20 s pass),
     * prints those texts and writes the screenshot to target/[png].
     */
    private fun start(png: String, shown: (List<String>) -> Boolean): List<String> {
        // The host's part: the manifest's startup provider (WorkManager, ProcessLifecycleOwner).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ink.kuke.chat.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        runCatching { compose.waitUntil(20_000) { shown(texts()) } }
        compose.waitForIdle()
        val texts = texts()
        println("AppStartTest: the first screen shows " + texts.joinToString(" | "))
        val bitmap = compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        val file = File("target", png)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStartTest: screenshot written to $file")
        return texts
    }

    /** Every text and content description in the Compose semantics tree, in tree order. */
    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false)
            .forEach(::walk)
        return out
    }
}
