@file:OptIn(ExperimentalTestApi::class)

package ink.kuke.chat.feature.feed

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.startMain
import ink.kuke.chat.KukeApp
import ink.kuke.chat.MainActivity
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.StubServer
import kotlinx.coroutines.runBlocking

/** Starts MainActivity signed in as [account] (its session stored as sign-in stores it) and waits for its socket. */
internal fun ComposeTestRule.startAs(server: StubServer, account: Account): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<KukeApp>()
    val user = User(id = account.id, username = account.username, nickname = account.nickname)
    runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(account), user)) }
    return startMain().also { waitUntil(20_000) { server.connected(account.id) } }
}

internal fun ComposeTestRule.see(text: String) = waitUntilAtLeastOneExists(hasText(text, substring = true), 30_000)

internal fun ComposeTestRule.gone(text: String) = waitUntilDoesNotExist(hasText(text, substring = true), 30_000)

/** Taps the first tappable node showing [text]. */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    val node = hasText(text, substring) and hasClickAction()
    waitUntilAtLeastOneExists(node, 30_000)
    onAllNodes(node).onFirst().performClick()
}

/**
 * Taps the wordless icon button on [anchor]'s line right of it (a send button, a comment's heart, a
 * card's menu) or, with [below], the first one under it (an add-image tile).
 */
internal fun ComposeTestRule.tapIcon(anchor: SemanticsMatcher, below: Boolean = false) {
    waitUntilAtLeastOneExists(anchor, 30_000)
    val a = onAllNodes(anchor).onFirst().fetchSemanticsNode().boundsInRoot
    val icon = onAllNodes(hasClickAction()).fetchSemanticsNodes().filter {
        val b = it.boundsInRoot
        it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.EditableText) == null &&
            if (below) b.top >= a.bottom else b.left >= a.right - 1 && b.top < a.bottom && b.bottom > a.top
    }.minBy { if (below) it.boundsInRoot.top else it.boundsInRoot.left }
    onNode(SemanticsMatcher("node ${icon.id}") { it.id == icon.id }).performClick()
}

/** Taps [text] in the dialog that is open (a confirm button). */
internal fun ComposeTestRule.tapInDialog(text: String) {
    val node = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())
    waitUntilAtLeastOneExists(node, 30_000)
    onNode(node).performClick()
}

/** The vertical position of the first node showing [text] (infinite while none shows), to compare the order of rows. */
internal fun ComposeTestRule.top(text: String): Float =
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top ?: Float.POSITIVE_INFINITY
