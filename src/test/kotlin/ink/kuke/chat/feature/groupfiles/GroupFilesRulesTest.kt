/*
 * Checks file helpers under Robolectric so that an Android context and the app object are
 * available. The helpers are the download ratio, video detection, the TTL label, the folder error
 * text and StreamingFileBody. sendGroupFile is checked as well: with direct upload asked for but
 * refused by the host, the file still arrives whole. Each case pairs input with its expected
 * output, or with the bytes the stub server ends up holding.
 */
package ink.kuke.chat.feature.groupfiles

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.feature.group.grantPlus
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.groupFiles
import ink.kuke.chat.stubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupFilesRulesTest {
    @Test
    fun downloadRatioPrefersTheReportedTotalThenTheFileSize() {
        // A reported total wins: 50 / 100 = 0.5, and the file size of 400 is ignored.
        assertEquals(0.5f, FileDownload.Running(50, 100).ratio(400)!!, 0f)
        // A total of 0 falls back to the file size: 50 / 200 = 0.25.
        assertEquals(0.25f, FileDownload.Running(50, 0).ratio(200)!!, 0f)
        // With no total, 300 / 200 is capped at 1.
        assertEquals(1f, FileDownload.Running(300, -1).ratio(200)!!, 0f)
        // No total and a size of 0 leave nothing to divide by, so the result is null.
        assertNull(FileDownload.Running(10, -1).ratio(0))
    }

    @Test
    fun videoIsKnownByMimeOrExtension() {
        // The extension matches regardless of case, with no mime type given.
        assertTrue(isVideoFile("clip.MP4", null))
        assertTrue(isVideoFile("clip", "video/webm"))
        // A bare extension in the second argument counts too.
        assertTrue(isVideoFile("clip", "mov"))
        // mp4 is not the last extension and the mime type is text, so this is not a video.
        assertFalse(isVideoFile("notes.mp4.txt", "text/plain"))
    }

    @Test
    fun ttlLabelCountsDaysOnlyForWholeDaysFromTwoOn() {
        // 24 hours stays in hours, 36 is not a whole number of days, and 168 is exactly 7 days.
        assertEquals("24 小时", ttlLabel(24))
        assertEquals("36 小时", ttlLabel(36))
        assertEquals("7 天", ttlLabel(168))
    }

    @Test
    fun folderErrorsReadTheLimitFromTheDetailAndKeepUnknownMessages() {
        // The limit comes from max_file_bytes in the detail: 2 × 1024 × 1024 bytes reads as 2 MB.
        val tooLarge = ApiException(413, "file_too_large", "too large", buildJsonObject { put("max_file_bytes", 2L * 1024 * 1024) })
        assertEquals("单个文件不能超过 2 MB", tooLarge.folderErrorMessage())
        // An unknown code keeps the server's own message.
        assertEquals("服务器说的话", ApiException(400, "odd_code", "服务器说的话", null).folderErrorMessage())
    }

    @Test
    fun streamingBodySendsTheWholeFileAndRestartsProgressOnEachWrite() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val bytes = ByteArray(150_000) { (it % 251).toByte() }
        val file = File(context.cacheDir, "upload.bin").apply { writeBytes(bytes) }
        val seen = mutableListOf<Long>()
        // The progress callback records each byte count it is given.
        val body = StreamingFileBody(context, Uri.fromFile(file), "application/octet-stream", file.length()) { seen += it }
        assertEquals(150_000L, body.contentLength())
        // Writes the same body twice, since OkHttp may replay a request body. Each pass must send
        // every byte and report progress from 0 to the full 150000.
        repeat(2) {
            val sink = Buffer()
            seen.clear()
            body.writeTo(sink)
            assertArrayEquals(bytes, sink.readByteArray())
            assertEquals(0L, seen.first())
            assertEquals(150_000L, seen.last())
        }
    }

    @Test
    fun aFileGoesByMultipartWhenTheHostHasNoUploadUrl() {
        val server = stubServer()
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val group = server.conversations.create("group", "读书会", alice).apply { grantPlus() }
        // The quota the chat read said direct; the host now answers direct_upload_unavailable.
        server.groupFiles.directUploads = false
        val app = ApplicationProvider.getApplicationContext<KukeApp>()
        val bytes = ByteArray(3000) { it.toByte() }
        val file = File(app.cacheDir, "notes.txt").apply { writeBytes(bytes) }
        val sent = runBlocking {
            // Saves alice's token as the session so that sendGroupFile's requests run as her.
            app.graph.session.save(Session(server.accounts.issueToken(alice), User(alice.id, alice.username, alice.nickname)))
            // direct = true asks for the upload URL. The host refuses it, and the call still
            // returns a message with the file attached.
            sendGroupFile(app.graph, app, group.id, PickedFile(Uri.fromFile(file), "notes.txt", 3000, "text/plain"), direct = true) {}
        }
        assertEquals("notes.txt", sent.file?.name)
        // Exactly one file is stored for this group, holding the original bytes.
        synchronized(server) { assertArrayEquals(bytes, server.groupFiles.files.values.single { it.convId == group.id }.bytes) }
    }
}
