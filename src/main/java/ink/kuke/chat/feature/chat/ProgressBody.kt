/*
 * Sends an in-memory byte array as an OkHttp request body, reporting the written fraction after
 * each chunk.
 */
package ink.kuke.chat.feature.chat

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** 带上传进度的请求体 —— 按块写出并回报已发字节占比。 */
internal class ProgressBody(
    private val bytes: ByteArray,
    private val type: MediaType,
    private val onProgress: ((Float) -> Unit)?
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = bytes.size.toLong()
    override fun writeTo(sink: BufferedSink) {
        val chunk = 16 * 1024
        var written = 0
        // An empty array skips the loop, so progress is never reported.
        while (written < bytes.size) {
            // The last chunk may be shorter: 40000 bytes writes 16384, 16384, then 7232.
            val n = minOf(chunk, bytes.size - written)
            sink.write(bytes, written, n)
            written += n
            onProgress?.invoke(written.toFloat() / bytes.size)
        }
    }
}
