/*
 * Copies shared content URIs into per-batch folders under the app cache and hands back
 * FileProvider URIs for them. A caller opens a folder with newBatch, then calls copy for each
 * item. Copy streams the bytes in, enforces a byte limit and renames files whose names collide.
 * fileOf maps such URIs back to files for delete, while deleteBatch and the age-based sweep remove
 * whole folders. Failures reach callers as ShareCopyError carrying a user-facing message.
 */
package ink.kuke.chat.feature.share

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import ink.kuke.chat.feature.groupfiles.PickedFile
import ink.kuke.chat.feature.groupplus.formatBytes
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * 分享缓存目录：cacheDir/share/<uuid>/<文件>。
 */
object ShareCache {
    private const val TAG = "ShareCache"

    /** cacheDir 下的子目录 */
    private const val DIR = "share"

    /** 单个图片素材上限：40MB */
    const val MAX_IMAGE_BYTES = 40L * 1024L * 1024L

    /**
     * Raised both from the declared size before copying and mid-stream once the counted bytes pass
     * the limit.
     */
    class TooLarge(val name: String, val limit: Long) :
        ShareCopyError("「$name」超过 ${formatBytes(limit)}，不能发送")

    /** 开一个新批次目录（空的） */
    fun newBatch(context: Context): File {
        /**
         * Dashes are stripped, leaving 32 hex characters; a failed mkdirs is not reported here and
         * only surfaces when copy opens its output.
         */
        val batch = File(File(context.cacheDir, DIR), UUID.randomUUID().toString().replace("-", ""))
        batch.mkdirs()
        return batch
    }

    /**
     * 拷一份素材进批次目录并给出 FileProvider URI。上限做硬闸
     * （流式计数）；同名追加 (1)。失败抛
     * [ShareCopyError]（给用户看的中文话术）。
     */
    @Throws(ShareCopyError::class, IOException::class)
    fun copy(context: Context, batch: File, item: ShareItem, limit: Long): PickedFile {
        // The declared size is only a quick pre-check; the streaming count below enforces the
        // limit whatever size was declared.
        if (item.size > limit) throw TooLarge(item.name, limit)
        // Path separators, wildcards, quotes, pipes and control characters become underscores,
        // then the name is capped at 120 chars, e.g. a/b:c.txt becomes a_b_c.txt.
        val safe = item.name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").take(120)
        val dest = uniqueFile(batch, safe.ifBlank { "file" })
        var copied = 0L
        try {
            // A null stream throws inside the try, so it too passes through the catch that deletes
            // the destination.
            context.contentResolver.openInputStream(item.uri)?.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        copied += n
                        // The chunk that crosses the limit is never written, and the partial file
                        // is removed in the catch.
                        if (copied > limit) throw TooLarge(item.name, limit)
                        output.write(buf, 0, n)
                    }
                }
            } ?: throw ShareCopyError("读不到「${item.name}」")
        } catch (e: Exception) {
            // Every failure deletes the partial file; ShareCopyError passes through unchanged and
            // anything else is mapped to a user message.
            dest.delete()
            when (e) {
                is ShareCopyError -> throw e

                is SecurityException -> throw ShareCopyError("没有权限读取「${item.name}」，请在原应用里重新分享")

                else -> {
                    Log.w(TAG, "copy failed", e)
                    throw ShareCopyError("读不到「${item.name}」")
                }
            }
        }
        // An empty source is rejected only after streaming, since the declared size is not trusted
        // for this.
        if (copied == 0L) {
            dest.delete()
            throw ShareCopyError("「${item.name}」是空文件，不能发送")
        }
        // This authority must match the one fileOf checks, or delete cannot find these files
        // again.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            dest,
        )
        // Size is the counted byte total, while the name is the original unsanitized one.
        return PickedFile(uri, item.name, copied, item.mime)
    }

    private fun uniqueFile(dir: File, safe: String): File {
        var f = File(dir, safe)
        // Example: if report.pdf exists, the next copy becomes report (1).pdf, then report
        // (2).pdf; a name without a dot gets no extension.
        val stem = safe.substringBeforeLast('.', safe)
        val dot = safe.substringAfterLast('.', "")
        val ext = if (dot.isEmpty() || dot == safe) "" else ".$dot"
        var i = 1
        while (f.exists()) {
            f = File(dir, "$stem ($i)$ext")
            i++
        }
        return f
    }

    /** 仅当 uri 是本 provider 且落在 share/ 目录时映射回文件（防路径穿越） */
    fun fileOf(context: Context, uri: Uri): File? {
        if (uri.authority != "${context.packageName}.fileprovider") return null
        val segs = uri.pathSegments
        if (segs.size < 3 || segs[0] != DIR) return null
        val root = File(context.cacheDir, DIR)
        val file = File(File(root, segs[1]), segs.drop(2).joinToString("/"))
        // Canonical paths resolve .. and symlinks, and the trailing separator stops a sibling such
        // as share2 from matching; any I/O error counts as outside.
        val inside = runCatching { file.canonicalPath.startsWith(root.canonicalPath + File.separator) }.getOrDefault(false)
        return if (inside) file else null
    }

    /** 删一份素材；批次目录被清空则顺手删掉目录 */
    fun delete(context: Context, uri: Uri) {
        val file = fileOf(context, uri) ?: return
        file.delete()
        val parent = file.parentFile ?: return
        if (parent.list()?.isEmpty() == true) parent.delete()
    }

    /** 删整个批次。 */
    fun deleteBatch(batch: File) {
        batch.deleteRecursively()
    }

    /** 扫所有批次，删 lastModified 超过 maxAgeMs 的孤儿。 */
    fun sweep(context: Context, maxAgeMs: Long) {
        val root = File(context.cacheDir, DIR)
        // Example: maxAgeMs 86_400_000 removes batch folders not modified within the last day.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        runCatching {
            root.listFiles()?.forEach { batch ->
                if (batch.lastModified() < cutoff) batch.deleteRecursively()
            }
        }.onFailure { Log.w(TAG, "sweep failed", it) }
    }
}
