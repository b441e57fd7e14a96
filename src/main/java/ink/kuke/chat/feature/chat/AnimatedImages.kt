/*
 * Decides from content bytes whether an image is GIF, animated WebP or APNG, testing them in that
 * order so the first match wins. The Uri overload reads at most HEAD_BYTES from the stream and
 * passes that prefix to the byte overload. Both chunk walkers do offset math in Long and return
 * false when the next offset would leave Int range. ascii yields an empty string when out of
 * bounds, so a short buffer simply fails a comparison.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri

/** 动图相关的识别与限制集中于此 —— 识别真实格式、容量上限、超限提示。
 *
 * 识别的是**字节内容**，不看扩展名。 */
object AnimatedImages {

    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes.
     */
    const val MAX_BYTES = 3 * 1024 * 1024

    /** 识别时只读头部这么多字节。 */
    const val HEAD_BYTES = 256 * 1024

    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0D, 0x0A, 0x1A, 0x0A,
    )

    /** 按字节识别：GIF、动画 WebP、APNG，都不是则返回 null。 */
    fun detect(bytes: ByteArray): AnimatedFormat? = when {
        isGif(bytes) -> AnimatedFormat.Gif
        isAnimatedWebP(bytes) -> AnimatedFormat.WebP
        isApng(bytes) -> AnimatedFormat.Png
        else -> null
    }

    /** 识别一个 Uri。读不了、不是动图，一律 null */
    fun detect(context: Context, uri: Uri): AnimatedFormat? = runCatching {
        // A null stream or any thrown exception ends up as null through runCatching.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val buffer = ByteArray(HEAD_BYTES)
            var read = 0
            // A single read may return fewer bytes than asked, so this loops until the buffer is
            // full or read returns -1 at end of stream.
            while (read < buffer.size) {
                val n = stream.read(buffer, read, buffer.size - read)
                if (n < 0) break
                read += n
            }
            // Trimming to the bytes actually read keeps a short file from being padded with zeros.
            detect(buffer.copyOf(read))
        }
    }.getOrNull()

    private fun isGif(b: ByteArray): Boolean =
        b.size >= 6 && ascii(b, 0, 4) == "GIF8" && (b[4] == '7'.code.toByte() || b[4] == '9'.code.toByte()) &&
            b[5] == 'a'.code.toByte()

    private fun isAnimatedWebP(b: ByteArray): Boolean {
        // Sixteen bytes cover "RIFF" at 0, the size at 4, "WEBP" at 8 and the first chunk tag at
        // 12.
        if (b.size < 16 || ascii(b, 0, 4) != "RIFF" || ascii(b, 8, 4) != "WEBP") return false
        // VP8X 的动画标志位；否则再逐个枚举 chunk 找 ANIM / ANMF
        var offset = 12
        // The VP8X payload starts at 20, just after its 8-byte header at 12.
        if (ascii(b, offset, 4) == "VP8X" && b.size > 20 &&
            (b[20].toInt() and 0x02) != 0
        ) return true
        while (offset + 8 <= b.size) {
            val fourcc = ascii(b, offset, 4)
            if (fourcc == "ANIM" || fourcc == "ANMF") return true
            // chunk 体按偶数字节对齐；用 Long 计算下一个偏移，防止回绕
            val size = (leInt(b, offset + 4).toLong() and 0xFFFFFFFFL) + (leInt(b, offset + 4).toLong() and 1L)
            if (8L + offset + size <= offset || 8L + offset + size > Int.MAX_VALUE) return false
            offset = (8L + offset + size).toInt()
        }
        return false
    }

    private fun isApng(b: ByteArray): Boolean {
        if (b.size < 8) return false
        for (i in PNG_SIGNATURE.indices) if (b[i] != PNG_SIGNATURE[i]) return false
        // acTL 在 IDAT 之前；走到 IEND / IDAT 就停
        var offset = 8
        while (offset + 8 <= b.size) {
            // Each PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte
            // CRC, hence the 12 added below; IHDR with length 13 at offset 8 gives a next offset
            // of 33.
            val length = beInt(b, offset).toLong() and 0xFFFFFFFFL
            when (ascii(b, offset + 4, 4)) {
                "acTL" -> return true
                "IEND", "IDAT" -> return false
            }
            val next = offset + 12L + length
            if (next > Int.MAX_VALUE) return false
            offset = next.toInt()
        }
        return false
    }

    /** 越界时返回 ""，不抛异常。 */
    private fun ascii(bytes: ByteArray, offset: Int, length: Int): String =
        if (offset + length > bytes.size) "" else String(bytes, offset, length, Charsets.ISO_8859_1)

    private fun leInt(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)

    private fun beInt(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 24) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
            (bytes[offset + 3].toInt() and 0xFF)

    /** 超过容量上限时的提示 */
    const val TOO_LARGE = "动图超过 3MB，发不了"
}
