package ink.kuke.chat.feature.group

import android.content.Context
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import ink.kuke.chat.onWorkers
import ink.kuke.chat.waitShowing
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** Saves [me]'s session and launches MainActivity to the tabs (or, with [intent], that intent's screen). */
fun ComposeTestRule.startAs(server: StubServer, me: Account, intent: android.content.Intent? = null): ActivityScenario<*> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(me), User(me.id, me.username, me.nickname))) }
    onWorkers { if (Looper.myLooper() == null) Looper.prepare() }
    lifecyclesFromAnyThread()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ink.kuke.chat.androidx-startup")
    return if (intent == null) ActivityScenario.launch<MainActivity>(MainActivity::class.java).also { see("空间") }
    else ActivityScenario.launch<android.app.Activity>(intent)
}

/**
 * Under the same dispatcher a screen navigates from the IO thread its request resumed on; lets
 * lifecycles (the back stack's entries) move there. [endApp] undoes it.
 */
private fun lifecyclesFromAnyThread() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
    override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
    override fun postToMainThread(runnable: Runnable) = runnable.run()
    override fun isMainThread() = true
})

/** For a test's @After: closes the activity [startAs] launched. */
fun endApp(scenario: ActivityScenario<*>?) {
    scenario?.close()
    ArchTaskExecutor.getInstance().setDelegate(null)
}

fun ComposeTestRule.see(text: String, substring: Boolean = false) = waitShowing(hasText(text, substring), 30_000)

fun ComposeTestRule.tap(text: String, index: Int = 0) {
    see(text)
    val node = onAllNodesWithText(text)[index]
    runCatching { node.performScrollTo() }
    node.performClick()
}

fun ComposeTestRule.tapIcon(label: String) {
    waitUntil(30_000) { onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription(label)[0].performClick()
}

fun ComposeTestRule.type(text: String, index: Int = 0) = onAllNodes(hasSetTextAction())[index].performTextInput(text)

fun ComposeTestRule.until(server: StubServer, check: () -> Boolean) = waitUntil(30_000) { synchronized(server) { check() } }

/** From the tabs into the group chat [title], then its menu's entry [item]. */
fun ComposeTestRule.openFromChat(title: String, item: String) {
    tap(title)
    see("发消息，@ 可以提醒群成员")
    tapIcon("更多")
    tap(item)
}
