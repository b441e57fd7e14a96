/*
 * Runs the group file flows through the app against a stub server: a file picked in chat is
 * uploaded and listed in the group space, and a stored video is saved to downloads and played.
 * Field initializers register alice and build a group with bob, with grantPlus applied, before any
 * test starts the app as alice. Results are checked both on the server, under its lock, and on
 * screen.
 */
package ink.kuke.chat.feature.groupfiles

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.feature.chat.press
import ink.kuke.chat.feature.chat.until
import ink.kuke.chat.feature.group.download
import ink.kuke.chat.feature.group.endApp
import ink.kuke.chat.feature.group.grantPlus
import ink.kuke.chat.feature.group.openFromChat
import ink.kuke.chat.feature.group.pick
import ink.kuke.chat.feature.group.pickable
import ink.kuke.chat.feature.group.see
import ink.kuke.chat.feature.group.startAs
import ink.kuke.chat.feature.group.tap
import ink.kuke.chat.feature.group.tapIcon
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.groupFiles
import ink.kuke.chat.stubServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The group file jobs, each from MainActivity signed in against the stand-in API host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class GroupFilesJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    /**
     * Set by startAs in each test, and read by pick and endApp.
     */
    private var scenario: ActivityScenario<*>? = null

    @After
    fun close() = endApp(scenario)

    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val group = server.conversations.create("group", "读书会", alice, listOf(server.accounts.register("bob", "secret-1", "Bob")))
        .apply { grantPlus() }

    @Test
    fun aFilePickedInTheChatGoesUpByTheUploadUrlAndShowsInTheSpace() {
        // 3072 bytes is 3 KB, as the quota line expects. Values cycle through 0 to 250, so any
        // reordering of chunks would break the byte comparison.
        val bytes = ByteArray(3072) { (it % 251).toByte() }
        scenario = compose.startAs(server, alice)
        tap("读书会")
        compose.press("更多")
        compose.press("文件")
        // Feeds the named file to the picker result of the running activity.
        compose.pick(scenario!!, pickable("计划.pdf", bytes))
        // The upload must land with identical bytes and be linked to a chat message.
        compose.until { synchronized(server) { server.groupFiles.files.values.any { it.name == "计划.pdf" && it.bytes.contentEquals(bytes) && it.messageId != null } } }
        compose.tapIcon("更多")
        tap("群资料")
        tap("群文件")
        see("3 KB / 1 GB")
        see("计划.pdf")
        // No upload is left open once the file has been stored.
        assertEquals(emptyMap<String, Any>(), server.groupFiles.uploads)
    }

    @Test
    fun aMemberSavesAVideoToDownloadsAndPlaysIt() {
        val clip = wav()
        // Stored straight on the server under an mp4 name, although the bytes are the WAV built by
        // wav.
        server.groupFiles.store(group, alice, "clip.mp4", "video/mp4", clip, false, null, false)
        scenario = compose.startAs(server, alice)
        compose.openFromChat("读书会", "群资料")
        tap("群文件")
        tap("clip.mp4")
        // download returns the file saved as a result of the tap inside it.
        val saved = compose.download { tap("保存到下载") }
        assertArrayEquals(clip, saved.readBytes())
        assertEquals("clip.mp4", saved.name)
        tap("播放")
        // Robolectric records the started intent rather than running it. The shadow hands that
        // intent back for checking.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
        // Builds the player from that same intent, and setup takes it through to resumed.
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup()
        try {
            compose.waitUntil(30_000) { compose.onAllNodesWithText("正在加载…").fetchSemanticsNodes().isEmpty() }
            // Loaded from the stand-in with the file's headers and read: no error panel with its retry.
            assertEquals(0, compose.onAllNodesWithText("重试").fetchSemanticsNodes().size)
        } finally {
            // Runs in finally so the player is torn down even when an assertion fails.
            player.pause().stop().destroy()
        }
    }

    private fun see(text: String) = compose.see(text)
    private fun tap(text: String) = compose.tap(text)

    /** A quarter second of silence as 8 kHz 16-bit WAV: a clip the player can read without a device's decoders. */
    private fun wav(): ByteArray {
        val data = 4000
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts the file minus its first 8 bytes: 44 + 4000 − 8 = 4036.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            // fmt chunk of 16 bytes: PCM format 1, one channel, 8000 Hz, 16000 bytes per second
            // (8000 × 2), block align 2, 16 bits. The 4000 data bytes give 4000 / 16000 = 0.25 s,
            // and they stay zero from allocate.
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }
}
