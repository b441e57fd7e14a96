package ink.kuke.chat

import android.content.Context
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.feature.chat.FavoriteStickers
import ink.kuke.chat.feature.chat.Outbox
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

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
        lifecyclesFromAnyThread()
        loopersOffWorkers()
        // The view-model factory keeps the first app it was asked for; this test's models get this app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The compose test rule resumes a screen's coroutine on the IO thread its call returned on,
     * where a device resumes it on the main thread; a screen that then navigates moves the back
     * stack's lifecycles there, which they allow only on the main thread.
     */
    private fun lifecyclesFromAnyThread() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        private val device = DefaultTaskExecutor()
        override fun executeOnDiskIO(runnable: Runnable) = device.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = device.postToMainThread(runnable)
        override fun isMainThread() = true
    })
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
 * Takes away the Loopers a test gave the IO workers for the app's toasts there: a worker that keeps
 * one changes how a later test's work runs.
 */
internal fun loopersOffWorkers() {
    val local = Looper::class.java.getDeclaredField("sThreadLocal").apply { isAccessible = true }.get(null) as ThreadLocal<*>
    onWorkers { Looper.myLooper()?.quit(); local.remove() }
}

/**
 * Runs [step] once on each worker thread: the 64 IO workers and Default's, which the scheduler's
 * threads share (an IO call may resume on a thread that ran Default's work before). A worker an
 * earlier app still holds (a prefs commit waiting on the main thread) is not waited for past two
 * seconds, and a free one takes its turn.
 */
internal fun onWorkers(step: () -> Unit) = runBlocking {
    val pools = List(64) { Dispatchers.IO } + List(maxOf(2, Runtime.getRuntime().availableProcessors())) { Dispatchers.Default }
    val all = CountDownLatch(pools.size)
    pools.map { async(it) { step(); all.countDown(); all.await(2, TimeUnit.SECONDS) } }.awaitAll()
}
