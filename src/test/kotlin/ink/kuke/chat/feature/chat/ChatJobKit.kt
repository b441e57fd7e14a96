package ink.kuke.chat.feature.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.startMain
import ink.kuke.chat.MainActivity
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers

/** Starts MainActivity signed in as [a] and waits for its realtime link. */
internal fun ComposeTestRule.signIn(server: StubServer, a: Account): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(a), User(a.id, a.username, a.nickname))) }
    return startMain().also { waitUntil(20_000) { server.connected(a.id) } }
}

/** Plays the activity the app started for a result (picker, camera), answering [data] for its intent. */
internal fun ActivityScenario<MainActivity>.answer(data: (Intent) -> Intent?) = onActivity { a ->
    val started = shadowOf(a).nextStartedActivityForResult
    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data(started.intent))
}

/** Waits until the app has started an activity for a result (a picker opened after a call). */
internal fun ComposeTestRule.started(app: ActivityScenario<MainActivity>) = until {
    var started = false
    app.onActivity { started = shadowOf(it).peekNextStartedActivityForResult() != null }
    started
}

/** A small PNG image written to a file, as a picker's or camera's result. */
internal fun picture(file: File, color: Int = Color.RED): File = file.apply {
    parentFile?.mkdirs()
    outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

@OptIn(ExperimentalTestApi::class)
/** Types [texts] into the screen's last text fields, in order (a sheet's fields come last). */
internal fun ComposeTestRule.fillLast(vararg texts: String) {
    val fields = onAllNodes(hasSetTextAction())
    val n = fields.fetchSemanticsNodes().size
    texts.forEachIndexed { i, text -> fields[n - texts.size + i].performTextInput(text) }
}

internal fun ComposeTestRule.shows(text: String) = until { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Runs [wait]; when it times out, prints what the screen shows before failing. */
internal fun ComposeTestRule.told(wait: () -> Unit) = try {
    wait()
} catch (e: Throwable) {
    val seen = onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    }
    runCatching {
        val shot = onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        java.io.File("target/chat-fail.png").outputStream().use { shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
    throw AssertionError("screen shows: " + seen.joinToString(" | "), e)
}

/** Taps the tappable node that shows or is described by [text] (the last one drawn, so sheets win). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.press(text: String, substring: Boolean = false) {
    val m = (hasText(text, substring) or hasContentDescription(text)) and hasClickAction()
    until { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(m).onLast().apply { runCatching { performScrollTo() } }.performClick()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.hold(text: String) {
    shows(text)
    onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performTouchInput { longClick() }
}

/** Types [text] into the first text field. */
internal fun ComposeTestRule.type(text: String) = onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)

/**
 * Waits for [check], running the main looper meanwhile: on a device it never stops, while here the
 * app's work posted to Dispatchers.Main (the outbox, caches) would wait for an idle call.
 */
internal fun ComposeTestRule.until(check: () -> Boolean) = told { waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); check() } }
