package ink.kuke.chat.feature.shop

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.startMain
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.ui.components.Notices
import ink.kuke.chat.stub.StubServer
import kotlinx.coroutines.runBlocking

/**
 * Starts MainActivity signed in as [a] and waits for its realtime link. The notices of an earlier
 * test in this JVM are dropped first, as a new process would start without them.
 */
internal fun ComposeTestRule.startAs(server: StubServer, a: Account) {
    Notices.clear()
    val context = ApplicationProvider.getApplicationContext<Context>()
    runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(a), User(a.id, a.username, a.nickname))) }
    startMain()
    waitUntil(20_000) { server.connected(a.id) }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.see(text: String) = shown { waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000) }

/** Runs [wait]; when it times out, the error lists the texts on screen. */
private fun ComposeTestRule.shown(wait: () -> Unit) = try {
    wait()
} catch (e: ComposeTimeoutException) {
    val texts = onAllNodes(isRoot()).fetchSemanticsNodes(false).flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString() }
    }
    throw AssertionError(e.message + "\non screen: " + texts.joinToString(" | "), e)
}

/** Taps the first (or the [last]) tappable node that shows or is described by [text]. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false, last: Boolean = false) {
    val m = (hasText(text, substring) or hasContentDescription(text, substring)) and hasClickAction()
    shown { waitUntilAtLeastOneExists(m, 10_000) }
    onAllNodes(m).let { if (last) it.onLast() else it.onFirst() }.apply { runCatching { performScrollTo() } }.performClick()
}
