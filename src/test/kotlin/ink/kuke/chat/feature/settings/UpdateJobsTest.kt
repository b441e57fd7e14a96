/*
 * Drives the app's update check end to end against the test server's published releases.
 * freshProcess resets UpdateCenter's private once-per-process flag and its state flows by
 * reflection, before and after each test. This lets each launch check again as a new process
 * would. The first test goes through the UI and a simulated restart; the second calls AppUpdater's
 * check, history and download directly.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.KukeApp
import ink.kuke.chat.closeApp
import ink.kuke.chat.launchApp
import ink.kuke.chat.see
import ink.kuke.chat.storeSession
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.appUpdates
import ink.kuke.chat.tap
import ink.kuke.chat.texts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app update check against the stand-in's releases. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class UpdateJobsTest {
    /**
     * An empty rule, because launchApp starts the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<KukeApp>()
    private val server = stubServer()

    /** UpdateCenter checks once a process; the tests share one, so each starts it afresh. */
    @Before @After
    fun freshProcess() {
        // Reflection is used because these fields are private to the UpdateCenter object.
        fun field(name: String) = UpdateCenter::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Without this reset a second launch in the same JVM would skip the startup check.
        field("startupChecked").setBoolean(UpdateCenter, false)
        (field("_phase").get(UpdateCenter) as MutableStateFlow<UpdateCenter.Phase>).value = UpdateCenter.Phase.Idle
        (field("_dialogOpen").get(UpdateCenter) as MutableStateFlow<Boolean>).value = false
        (field("_latest").get(UpdateCenter) as MutableStateFlow<AppUpdater.Info?>).value = null
    }

    @After
    fun close() = closeApp()

    @Test
    fun aNewerReleaseShowsTheUpdateCardAndSkippingItIsRemembered() {
        server.appUpdates.publish("9.9.0", "- 消息同步更快")
        storeSession(server, server.accounts.register("alice", "secret-1", "Alice"))
        val scenario = compose.launchApp()
        compose.see("发现新版本")
        compose.see("消息同步更快")
        // Dismissing the card is what should be remembered across the restart below.
        compose.tap("稍后")
        compose.waitUntil(10_000) { "发现新版本" !in compose.texts() }
        scenario.close()
        // Resets UpdateCenter as if the process had ended, so the next launch checks again.
        freshProcess()
        compose.launchApp()
        // Waits until the check has actually found 9.9.0 and the main screen is up. The missing
        // card below then proves a remembered skip, not a check that has not run yet.
        compose.waitUntil(10_000) { UpdateCenter.latest.value?.latestVersion == "9.9.0" && "空间" in compose.texts() }
        compose.waitForIdle()
        assertFalse("发现新版本" in compose.texts())
    }

    @Test
    fun checkForcesBelowTheMinimumAndTheApkDownloads() = runBlocking {
        // A 2.0.9 release is expected not to count as an update.
        server.appUpdates.publish("2.0.9")
        assertFalse(AppUpdater.check(app.graph.api).hasUpdate)
        // A minimum supported version of 2.1.0 is what makes the update forced.
        val release = server.appUpdates.publish("2.1.0", minSupported = "2.1.0")
        // The iOS release is newer but does not appear in the history, which lists Android
        // releases newest first.
        server.appUpdates.publish("3.0.0", platform = "ios")
        val info = AppUpdater.check(app.graph.api)
        assertTrue(info.hasUpdate && info.forced)
        assertEquals(listOf("2.1.0", "2.0.9"), AppUpdater.history(app.graph.api).map { it.version })
        // The empty lambda ignores progress; the file's bytes must equal the published APK.
        val file = AppUpdater.download(app, app.graph.api.http, info) {}
        assertArrayEquals(release.apk, file.readBytes())
    }
}
