/*
 * Runs the share flow through ShareActivity, signed in against the test server: a SEND or
 * SEND_MULTIPLE intent, picking chats, sending, then checking the server's stored messages and
 * group files. Files from another app are served by OtherAppFiles, a content provider registered
 * under its own authority, from a temporary folder. The sent helper keeps waiting after the
 * activity is destroyed by idling the main looper itself. It also reads server state under the
 * server's lock.
 */
package ink.kuke.chat.feature.share

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.feature.group.endApp
import ink.kuke.chat.feature.group.see
import ink.kuke.chat.feature.group.startAs
import ink.kuke.chat.feature.group.tap
import ink.kuke.chat.feature.chat.picture
import ink.kuke.chat.feature.group.grantPlus
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.groupFiles
import android.net.Uri
import org.junit.rules.TemporaryFolder
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import ink.kuke.chat.stubServer
import ink.kuke.chat.waitShowing
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sharing from another app: a SEND intent opens the share screen, a chat is picked and the text is sent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ShareJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    /**
     * Kept so that close can end whichever activity the test started.
     */
    private var scenario: ActivityScenario<*>? = null

    /**
     * Holds the files the other app shares, outside this app's own folders.
     */
    @get:Rule val elsewhere = TemporaryFolder()

    @After
    fun close() = endApp(scenario)

    /** Waits for [check]; sent, the share screen closes and its queued posts run on the main looper, which no screen idles any more. */
    private fun sent(check: () -> Boolean) = compose.waitUntil(30_000) {
        // After the share screen is destroyed, compose no longer idles the main looper, so posted
        // sends would never run without this.
        if (scenario?.state == Lifecycle.State.DESTROYED) shadowOf(Looper.getMainLooper()).idle()
        // The server's lists are read under its monitor, the lock the check expects the server's
        // own updates to take.
        synchronized(server) { check() }
    }

    @Test
    fun sharedTextGoesToThePickedGroup() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val group = server.conversations.create("group", "读书会", alice)
        // The explicit class makes the intent open ShareActivity directly rather than through a
        // chooser.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "一篇好文章")
            .setClass(ApplicationProvider.getApplicationContext(), ShareActivity::class.java)
        scenario = compose.startAs(server, alice, send)
        compose.tap("读书会")
        // The send button only becomes enabled once a target is picked and the share is ready.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("发送") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("发送")
        sent { group.messages.any { it.content == "一篇好文章" } }
    }

    @Test
    fun sharedWithSendMultipleTheImageAndFileGoWhereEachTargetTakesThem() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val bob = server.accounts.register("bob", "secret-1", "Bob")
        // grantPlus lets the group take the shared file; the private chat below cannot take it.
        val group = server.conversations.create("group", "读书会", alice).apply { grantPlus() }
        val direct = server.conversations.direct(alice, bob).also { server.conversations.post(it, bob, "text", "在吗") }
        // Another app's files, handed over through its own provider.
        Robolectric.buildContentProvider(OtherAppFiles::class.java).create("other.app.files")
        // The file's absolute path becomes the URI path, which OtherAppFiles turns back into a
        // File.
        fun shared(file: java.io.File) = Uri.Builder().scheme("content").authority("other.app.files").path(file.path).build()
        val image = picture(elsewhere.newFile("cover.png"))
        // 2048 bytes give the PDF a real size for the provider's query to report.
        val pdf = elsewhere.newFile("plan.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(shared(image), shared(pdf)))
            .setClass(ApplicationProvider.getApplicationContext(), ShareActivity::class.java)
        scenario = compose.startAs(server, alice, send)
        compose.tap("读书会")
        compose.tap("Bob")
        // A private chat takes the image only.
        compose.see("私聊暂时只能发送文字和图片，文件不会发出", substring = true)
        // The count in the label is the number of picked targets.
        compose.waitShowing(hasText("发送（2）") and isEnabled(), 30_000)
        compose.tap("发送（2）")
        // The image must reach both chats, and the PDF must reach only the group, as a group file.
        sent {
            group.messages.any { it.type == "image" } && direct.messages.any { it.type == "image" } &&
                server.groupFiles.files.values.any { it.name == "plan.pdf" && it.convId == group.id }
        }
        assert(direct.messages.none { it.type == "file" })
    }
}

/** Another app's provider, as a share hands its files over: name and size on query, and the bytes. */
class OtherAppFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns one row with the file's name and length, which is what a share reads to show and
     * size each item.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        java.io.File(uri.path!!).let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.length())) } }
    /**
     * Opens the file read-only whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(java.io.File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * No MIME type is reported, so the intent's own type is all the share has to go on.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
