package ink.kuke.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.core.AppGraph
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
        // A test under a plain Application has no app of its own to remember.
        (ApplicationProvider.getApplicationContext<Context>() as? KukeApp)?.let { graphs += it.graph }
    }
}

/** The stand-in, reset for this test, once the earlier tests' apps are quiet. */
fun stubServer(): ink.kuke.chat.stub.StubServer {
    EarlierApps.quiet()
    return ink.kuke.chat.stub.StubServer.shared()
}
