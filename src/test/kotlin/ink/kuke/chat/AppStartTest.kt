package ink.kuke.chat

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.service.RealtimeService
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.StubServer
import ink.kuke.chat.stub.conversations
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
    private val server = stubServer()

    @After
    fun close() = closeApp()

    @Test
    fun startsToSignInWithoutASession() {
        runBlocking { SessionStore(context).clear() }
        launch()
        val texts = show("start.png") { "忘记密码？" in it }
        assertTrue(texts.toString(), "用户名" in texts && "密码" in texts)
        assertFalse(texts.toString(), "空间" in texts)
    }

    @Test
    fun startsToTheTabsWithAStoredSession() {
        val alice = signedIn()
        launch()
        val texts = show("start-tabs.png") { "空间" in it && "加载中…" !in it }
        assertTrue(texts.toString(), "聊天" in texts && "消息" in texts)
        assertFalse(texts.toString(), "忘记密码？" in texts)
        // Signed in, the activity brings up the realtime link and its service.
        compose.waitUntil(10_000) { server.connected(alice.id) }
        val started = shadowOf(context as Application).nextStartedService
        assertEquals(RealtimeService::class.java.name, started?.component?.className)
    }

    @Test
    fun aNotificationOpensItsConversationOverTheTabs() {
        val alice = signedIn()
        val bob = server.accounts.register("bob", "secret-2", "Bob")
        val message = server.conversations.let { it.post(it.direct(alice, bob), bob, "text", "晚上一起吃饭吗") }
        val scenario = launch(
            Intent(context, MainActivity::class.java).putExtra("kukechat_conversation_id", message.conversationId),
        )
        val texts = show("start-chat.png") { "晚上一起吃饭吗" in it && "Bob" in it }
        assertTrue(texts.toString(), "晚上一起吃饭吗" in texts && "Bob" in texts)
        assertFalse(texts.toString(), "空间" in texts)
        // Back leaves the chat for the tabs below it, where the conversation is listed.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { texts().let { "空间" in it && "晚上一起吃饭吗" in it } }
    }

    /** Registers alice in the stand-in and stores her session, as a sign-in leaves it. */
    private fun signedIn(): Account = server.accounts.register("alice", "secret-1", "Alice").also { storeSession(server, it) }

    private fun launch(intent: Intent? = null): ActivityScenario<MainActivity> = compose.launchApp(intent)

    /**
     * Waits until [shown] holds for the texts on screen (or 20 s pass), prints those texts and
     * writes the screenshot to target/[png].
     */
    private fun show(png: String, shown: (List<String>) -> Boolean): List<String> {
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

    private fun texts(): List<String> = compose.texts()
}

/** The activity the last launch started, closed after its test by [closeApp]. */
private var lastScenario: ActivityScenario<MainActivity>? = null

internal fun closeApp() {
    lastScenario?.close()
    lastScenario = null
}

/** Stores [account]'s session (a fresh token) as a sign-in leaves it. */
internal fun storeSession(server: StubServer, account: Account) = runBlocking {
    val user = User(id = account.id, username = account.username, nickname = account.nickname)
    SessionStore(ApplicationProvider.getApplicationContext()).save(Session(server.accounts.issueToken(account), user))
}

/** Drops any stored session: the session store outlives each test's app in the one test process. */
internal fun clearSession() = runBlocking { SessionStore(ApplicationProvider.getApplicationContext()).clear() }

/** Launches MainActivity (with [intent]) as the device does, after the manifest's startup provider (WorkManager, ProcessLifecycleOwner). */
internal fun ComposeTestRule.startMain(intent: Intent? = null): ActivityScenario<MainActivity> {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ink.kuke.chat.androidx-startup")
    return launching { if (intent == null) ActivityScenario.launch<MainActivity>(MainActivity::class.java) else ActivityScenario.launch(intent) }
}

/** [startMain], whose activity [closeApp] closes after the test. */
internal fun ComposeTestRule.launchApp(intent: Intent? = null): ActivityScenario<MainActivity> = startMain(intent).also { lastScenario = it }

/** Every text and content description in the Compose semantics tree, in tree order. */
internal fun ComposeTestRule.texts(): List<String> {
    val out = ArrayList<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
    return out
}

/** Waits (10 s) until some text on screen contains [text]; a timeout lists what the screen shows. */
internal fun ComposeTestRule.see(text: String) = try {
    waitUntil(10_000) { texts().any { text in it } }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("\"$text\" is not on screen: " + texts().joinToString(" | "), e)
}

/** Taps the last tappable node showing [text] that can be brought on screen (a form's button comes after a tab of the same name). */
internal fun ComposeTestRule.tap(text: String) {
    see(text)
    val nodes = onAllNodes(hasText(text) and hasClickAction())
    val all = (nodes.fetchSemanticsNodes().size - 1 downTo 0).map { nodes[it] }
    // Clicked through its action, as a node scrolled just into view may still lie under the floating tab bar.
    (all.firstOrNull { runCatching { it.performScrollTo() }; it.isDisplayed() } ?: all.first()).performSemanticsAction(SemanticsActions.OnClick)
}

/** Types [value] into the text field that shows [hint]: its placeholder, or the text it holds. */
internal fun ComposeTestRule.type(hint: String, value: String) {
    see(hint)
    onNode(hasSetTextAction() and (hasText(hint) or hasAnyDescendant(hasText(hint))), useUnmergedTree = true)
        .performTextReplacement(value)
}
