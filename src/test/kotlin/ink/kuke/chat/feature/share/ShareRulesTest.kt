package ink.kuke.chat.feature.share

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.KukeApp
import ink.kuke.chat.feature.chat.picture
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.stubServer
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules a share rests on: what each target takes, the target limit, the copy's hard limit, and intents with nothing to send. */
@RunWith(RobolectricTestRunner::class)
class ShareRulesTest {
    @get:Rule val elsewhere = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<KukeApp>()

    init { stubServer() }

    private fun target(key: String, id: Long?, group: Boolean = false, self: Boolean = false) =
        ShareTarget(key, id, null, group, key, null, 0, null, null, self = self)

    /** The model once it has read [intent]. */
    private fun opened(intent: Intent, model: ShareModel = ShareModel(app)) = model.apply {
        open(intent, force = true)
        val end = System.currentTimeMillis() + 10_000
        while (parsing && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertFalse(parsing)
    }

    private fun shared(file: File): Uri = Uri.Builder().scheme("content").authority("other.app.files").path(file.path).build()

    private fun sendMultiple(vararg files: File) = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { shared(it) }))

    @Test
    fun eachTargetTakesFilesByItsOwnRuleUpToNineTargets() {
        Robolectric.buildContentProvider(OtherAppFiles::class.java).create("other.app.files")
        val image = picture(elsewhere.newFile("cover.png"))
        val pdf = elsewhere.newFile("plan.pdf").apply { writeBytes(ByteArray(2048)) }
        // Declared a byte over self chat's 1 GB, without taking the room.
        val huge = elsewhere.newFile("huge.zip").apply { RandomAccessFile(this, "rw").use { it.setLength((1L shl 30) + 1) } }
        val model = opened(sendMultiple(image, pdf, huge))
        assertEquals(listOf(ShareKind.Image, ShareKind.File, ShareKind.File), model.payload!!.items.map { it.kind })

        fun group(id: Long, quota: QuotaState) = target("g$id", id, group = true).also { model.quotas[id] = quota }
        val cases = mapOf(
            target("bob", 1) to Eligibility.Partial("私聊暂时只能发送文字和图片，文件不会发出"),
            target("me", 2, self = true) to Eligibility.Partial("1 个文件超过 1 GB，不会发出"),
            // No quota known: the 100 MB default.
            group(3, QuotaState.Ready(null)) to Eligibility.Partial("1 个文件超过 100 MB，不会发出"),
            group(4, QuotaState.Ready(FileQuota(state = "active", maxFileBytes = 1024))) to Eligibility.Partial("2 个文件超过 1 KB，不会发出"),
            group(5, QuotaState.Ready(FileQuota(state = "grace"))) to Eligibility.Partial("群升级已到期，群文件暂停上传，只发送文字和图片"),
            group(6, QuotaState.Ready(FileQuota(state = "locked"))) to Eligibility.Partial("群文件需要群升级 Pro 及以上，只发送文字和图片"),
            group(7, QuotaState.Loading) to Eligibility.Checking,
        )
        cases.forEach { (t, rule) -> assertEquals(t.key, rule, model.eligibility(t)) }

        // A group whose quota is still being checked can be picked, but nothing is sent until it is known.
        model.toggle(target("g7", 7, group = true))
        assertFalse(model.canSend)
        model.toggle(target("g7", 7, group = true))

        // Nine chats at most; a tenth is refused, and a picked one can still be dropped.
        (1..10L).forEach { model.toggle(target("friend$it", 100 + it)) }
        assertEquals((1..9).map { "friend$it" }, model.selected.map { it.key })
        assertEquals("最多选 ${ShareModel.MAX_TARGETS} 个聊天", model.notice)
        assertTrue(model.canSend)
        model.toggle(target("friend1", 101))
        assertEquals(8, model.selected.size)

        // Without text or images, what cannot take the files is refused outright.
        val filesOnly = opened(sendMultiple(pdf))
        filesOnly.quotas[6] = QuotaState.Ready(FileQuota(state = "locked"))
        filesOnly.quotas[4] = QuotaState.Ready(FileQuota(state = "active", maxFileBytes = 1024))
        listOf(
            target("bob", 1) to "私聊暂时只能发送文字和图片",
            target("g6", 6, group = true) to "群文件需要群升级 Pro 及以上",
            target("g4", 4, group = true) to "文件超过 1 KB，不能发送",
        ).forEach { (t, reason) ->
            filesOnly.toggle(t)
            assertEquals(reason, filesOnly.notice)
        }
        assertTrue(filesOnly.selected.isEmpty())

        // The copy counts the bytes it reads: a file that declares less than it holds is stopped at the limit, and nothing is left.
        val batch = ShareCache.newBatch(app)
        val liar = ShareItem(Uri.fromFile(pdf), "plan.pdf", 10, "application/pdf", ShareKind.File)
        try {
            ShareCache.copy(app, batch, liar, 1024)
            fail("copied past the limit")
        } catch (e: ShareCache.TooLarge) {
            assertEquals("「plan.pdf」超过 1 KB，不能发送", e.message)
        }
        assertTrue(batch.list()!!.isEmpty())
    }

    @Test
    fun anIntentWithNothingUsableLeavesNothingToSend() {
        // This app's own files, by its provider or its data folder, are not taken from a share; blank text is no text.
        val own = Uri.parse("content://${app.packageName}.fileprovider/files/session.json")
        val inside = Uri.fromFile(File(app.applicationInfo.dataDir, "files/session.json"))
        val send = Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_TEXT, "   ").putExtra(Intent.EXTRA_STREAM, own)
            .apply { clipData = android.content.ClipData.newRawUri("", inside) }
        val model = opened(send)
        val payload = model.payload!!
        assertTrue(payload.isEmpty)
        assertEquals(listOf("不支持的来源", "不支持的来源"), payload.skipped)
        model.toggle(target("bob", 1))
        assertEquals(1, model.selected.size)
        assertFalse(model.canSend)

        // Not a share at all: no payload, and every target says so.
        opened(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")), model)
        assertNull(model.payload)
        assertTrue(model.selected.isEmpty())
        model.toggle(target("bob", 1))
        assertEquals("没有可以分享的内容", model.notice)
        assertFalse(model.canSend)
    }
}
