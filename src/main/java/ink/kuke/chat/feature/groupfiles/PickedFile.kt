/*
 * Describes a locally picked file and streams its content as an OkHttp request body that reports
 * cumulative progress. StreamingFileBody opens the Uri through the ContentResolver on each writeTo
 * call, so a retried request reads the file again from the start.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import android.net.Uri
import ink.kuke.chat.feature.groupplus.GroupFile
import java.io.IOException
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/** 选中的本地文件：内容 Uri、文件名、大小（未知为 -1）与 MIME。 */
data class PickedFile(val uri: Uri, val name: String, val size: Long, val mime: String)

/** 群文件上传的回显：服务端的文件记录与随之发出的消息（都可能缺）。 */
class GroupFileUploaded(val file: GroupFile?, val message: JsonElement?)

/**
 * 从内容 Uri 流式读出的请求体，每写出一段就以累计字节数回调 [onProgress]。
 * [size] 未知（小于 0）时长度按未知处理。每次写出都从 0 重新计数。
 */
class StreamingFileBody(
    private val context: Context,
    private val uri: Uri,
    private val contentType: String,
    private val size: Long,
    private val onProgress: (Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = contentType.toMediaTypeOrNull()

    /**
     * -1 is OkHttp's marker for an unknown length; a size of -1 passes through unchanged, while 0
     * stays a real empty length.
     */
    override fun contentLength(): Long = if (size >= 0) size else -1

    override fun writeTo(sink: BufferedSink) {
        // A null stream becomes an IOException, so the failure surfaces through the request's
        // normal error path.
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("读不到这个文件")
        input.use { stream ->
            val buffer = ByteArray(64 * 1024)
            var sent = 0L
            // The 0 report comes before any read, so each write starts the counter again. For
            // example, 150 KB is reported as 0, 64 KB, 128 KB and 150 KB.
            onProgress(0)
            while (true) {
                val n = stream.read(buffer)
                if (n < 0) break
                sink.write(buffer, 0, n)
                sent += n
                onProgress(sent)
            }
        }
    }
}
