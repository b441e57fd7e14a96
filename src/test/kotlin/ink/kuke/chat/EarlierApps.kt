package ink.kuke.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.feature.chat.FavoriteStickers
import ink.kuke.chat.feature.chat.Outbox
import kotlinx.coroutines.cancel

/**
 * Robolectric makes a new KukeApp for each test while the apps of earlier tests keep their threads:
 * a late call of theirs, with a token the reset stand-in no longer knows, signs out the session
 * store that all of them share with this test's app (one DataStore per process). Called before a
 * test stores its session, [quiet] stops their realtime links and cancels their scopes, so their
 * sign-outs wipe nothing.
 */
object EarlierApps {
    private val graphs = mutableListOf<AppGraph>()

    fun quiet() = synchronized(graphs) {
        graphs.forEach { it.realtime.stop(); it.scope.cancel() }
        graphs.clear()
        // Process-wide send queues and favourites, cleared as a sign-out clears them: an earlier
        // app's queue would serve this test's conversation of the same id through that app.
        Outbox.clear()
        FavoriteStickers.clear()
        // FileProvider keeps the roots it first read, under the first test's data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null).let { (it as HashMap<*, *>).clear() }
        // A test under a plain Application has no app of its own to remember.
        (ApplicationProvider.getApplicationContext<Context>() as? KukeApp)?.let { graphs += it.graph }
        // The view-model factory keeps the first app it was asked for; this test's models get this app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** The stand-in, reset for this test, once the earlier tests' apps are quiet. */
fun stubServer(): ink.kuke.chat.stub.StubServer {
    EarlierApps.quiet()
    return ink.kuke.chat.stub.StubServer.shared()
}

/** The app's own API client, signed in as [user] with a fresh token of this stand-in. */
internal fun ink.kuke.chat.stub.StubServer.apiAs(user: ink.kuke.chat.stub.Account): Api {
    val token = synchronized(this) { accounts.issueToken(user) }
    return Api({ token }, {}, {}, ApplicationProvider.getApplicationContext<KukeApp>().graph.api.device)
}

/**
 * Runs [launch] (an activity's start) while the main looper runs, once a frame, the coroutines the
 * compose rule holds. The rule queues a screen's effects, started or resumed, until the test next
 * waits on it, where a device runs them on the main looper's next turn; but ActivityScenario turns
 * the main looper itself until the activity has drawn, and the app's splash holds every frame back
 * until its load effect has run.
 */
@OptIn(ExperimentalTestApi::class)
internal fun <T> ComposeTestRule.launching(launch: () -> T): T {
    val main = Handler(Looper.getMainLooper())
    val frame = object : Runnable {
        override fun run() {
            mainClock.scheduler.runCurrent()
            main.postDelayed(this, 16)
        }
    }
    main.post(frame)
    return try { launch() } finally { main.removeCallbacks(frame) }
}

/**
 * Waits until the app has loaded its conversation list once. The chat tab, shown first, loads it,
 * and a tab left before the answer cancels that load: the contacts' group count, the task editor's
 * group and the bots' group picker would then wait for a list that never comes.
 */
internal fun ComposeTestRule.conversationsLoaded() =
    waitUntil(30_000) { ApplicationProvider.getApplicationContext<KukeApp>().graph.conversations.loaded.value }
