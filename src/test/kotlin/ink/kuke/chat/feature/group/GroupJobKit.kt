package ink.kuke.chat.feature.group

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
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
import ink.kuke.chat.launching
import ink.kuke.chat.startMain
import ink.kuke.chat.waitShowing
import androidx.compose.ui.test.hasText
import ink.kuke.chat.waitShowing
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.Conv
import ink.kuke.chat.stub.StubServer
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Saves [me]'s session and launches MainActivity to the tabs (or, with [intent], that intent's screen). */
fun ComposeTestRule.startAs(server: StubServer, me: Account, intent: android.content.Intent? = null): ActivityScenario<*> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(me), User(me.id, me.username, me.nickname))) }
    if (intent == null) return startMain().also { see("空间") }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ink.kuke.chat.androidx-startup")
    return launching { ActivityScenario.launch<android.app.Activity>(intent) }
}

/** For a test's @After: closes the activity [startAs] launched. */
fun endApp(scenario: ActivityScenario<*>?) {
    scenario?.close()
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

/** The test's own grant of a paid tier (Group files come with Pro and above). */
fun Conv.grantPlus(tier: String = "pro") {
    fields["plus_tier"] = JsonPrimitive(tier)
    fields["plus_expires_at"] = JsonPrimitive(Instant.now().plus(30, ChronoUnit.DAYS).toString())
}

/** [bytes] as a document picker hands a file back: a content Uri whose provider answers its name and size. */
fun pickable(name: String, bytes: ByteArray): Uri {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val file = File(context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    Robolectric.buildContentProvider(FileProvider::class.java)
        .create(ProviderInfo().apply { authority = "ink.kuke.chat.fileprovider"; grantUriPermissions = true })
    return FileProvider.getUriForFile(context, "ink.kuke.chat.fileprovider", file)
}

/** Waits for the document picker the app opens (skipping other requests, such as permissions) and answers it with [uri]. */
fun ComposeTestRule.pick(scenario: ActivityScenario<*>, uri: Uri) = waitUntil(30_000) {
    var done = false
    scenario.onActivity { a ->
        generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }?.let {
            shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(uri))
            done = true
        }
    }
    done
}

/**
 * Runs [start], then plays the system's download service (the test host only queues) for the
 * download it queued: fetches the URL with the request's headers and writes the bytes where the
 * app asked. Returns that file.
 */
fun ComposeTestRule.download(start: () -> Unit): File {
    val dm = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java))
    val before = dm.requestCount
    start()
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); dm.requestCount > before }
    val request = shadowOf(dm.getRequest(dm.requestCount - 1L))
    val call = Request.Builder().url(request.uri.toString()).apply { request.requestHeaders.forEach { header(it.first, it.second) } }.build()
    val bytes = OkHttpClient().newCall(call).execute().use { check(it.isSuccessful) { "download answered ${it.code}" }; it.body!!.bytes() }
    return File(request.destination.path!!).apply { parentFile?.mkdirs(); writeBytes(bytes) }
}
