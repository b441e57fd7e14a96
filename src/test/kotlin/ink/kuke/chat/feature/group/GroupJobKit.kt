@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package ink.kuke.chat.feature.group

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.MainActivity
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.StubServer
import android.os.Handler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** Saves [me]'s session and launches MainActivity to the tabs (or, with [intent], that intent's screen). */
fun ComposeTestRule.startAs(server: StubServer, me: Account, intent: android.content.Intent? = null) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(me), User(me.id, me.username, me.nickname))) }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ink.kuke.chat.androidx-startup")
    if (intent == null) ActivityScenario.launch<MainActivity>(MainActivity::class.java).also { see("空间") }
    else ActivityScenario.launch<android.app.Activity>(intent)
}

/**
 * The compose rule's coroutine dispatcher, resuming on the main looper as a device does: the rule's
 * own default (unconfined) resumes an effect on the IO thread its request finished on, where the
 * app's toasts and navigation can't run. Pass it to createEmptyComposeRule.
 */
class MainLooperDispatcher(override val scheduler: TestCoroutineScheduler = TestCoroutineScheduler()) : TestDispatcher() {
    private val main = Handler(Looper.getMainLooper())
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        main.post(block)
    }
}

fun ComposeTestRule.see(text: String, substring: Boolean = false) =
    waitUntil(15_000) { idle(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.tap(text: String, index: Int = 0) {
    see(text)
    val node = onAllNodesWithText(text)[index]
    runCatching { node.performScrollTo() }
    node.performClick()
}

fun ComposeTestRule.tapIcon(label: String) {
    waitUntil(15_000) { idle(); onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription(label)[0].performClick()
}

fun ComposeTestRule.type(text: String, index: Int = 0) = onAllNodes(hasSetTextAction())[index].performTextInput(text)

fun ComposeTestRule.until(server: StubServer, check: () -> Boolean) = waitUntil(15_000) { idle(); synchronized(server) { check() } }

/** Runs what is posted to the main looper (the app's coroutines resuming there). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** From the tabs into the group chat [title], then its menu's entry [item]. */
fun ComposeTestRule.openFromChat(title: String, item: String) {
    tap(title)
    see("发消息，@ 可以提醒群成员")
    tapIcon("更多")
    tap(item)
}
