package ink.kuke.chat.feature.shop

import android.content.Context
import android.graphics.Typeface
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontFamily
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.net.await
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Runtime for a shop font skin. The skin ships {key, name, ttf}: the TTF is
 * downloaded once into the cache directory and exposed as a FontFamily.
 *
 * Typeface.createFromFile loads TrueType and OpenType outlines, which is why
 * the skin ships a .ttf.
 */
object SkinFonts {
    private const val MAX_BYTES = 16L * 1024 * 1024
    private const val DIR = "skin-fonts"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** ids whose file is loaded and whose FontFamily is ready. */
    private val ready: SnapshotStateMap<String, FontFamily> = mutableStateMapOf()
    private val started = HashSet<String>()

    /** The loaded FontFamily for this skin font, or null while it downloads. */
    fun familyOf(font: SkinFont): FontFamily? = ready[font.id]

    /**
     * Start loading a font in the background; re-composes (via [familyOf] in
     * rememberSkinFontFamily) when it lands. Idempotent. Never throws: a font that fails
     * to download or parse leaves the app on its packaged face.
     */
    fun ensure(context: Context, font: SkinFont) {
        // The id stays in started even when the load fails, so a font that failed is not retried
        // until the process restarts.
        if (!started.add(font.id)) return
        val appContext = context.applicationContext
        scope.launch {
            val family = runCatching {
                FontFamily(load(appContext, font))
            }.getOrNull() ?: return@launch
            withContext(Dispatchers.Main) {
                // ready is snapshot state read by composition, so the write is made on Main.
                ready[font.id] = family
            }
        }
    }

    /**
     * Name the cache file after the key AND a digest of the URL: the key alone
     * does not change when a different file is published under the same key,
     * which would pin the old glyphs on disk.
     */
    private fun fileName(font: SkinFont): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(font.url.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(24)
        return "${font.key}-$digest.ttf"
    }

    private suspend fun load(context: Context, font: SkinFont): Typeface {
        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        val file = File(dir, fileName(font))
        // A cached file must still parse before it is trusted.
        if (file.length() > 0L) {
            // A cached file that parses is returned without any network call.
            typefaceOf(file)?.let { return it }
            file.delete()
        }

        // Stream to a tmp file and verify before renaming onto the keyed name,
        // so a bad or interrupted download never reaches the final path.
        val tmp = File(dir, "${file.name}.part")
        (context as KukeApp).graph.api.http.newCall(Request.Builder().url(font.url).build()).await().use { res ->
            val body = res.body
            if (!res.isSuccessful || body == null) throw IOException("font ${res.code}")
            // Rejects an oversized declared length before any byte is written.
            if (body.contentLength() > MAX_BYTES) throw IOException("font too large")
            var written = 0L
            body.byteStream().use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(32 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        written += n
                        // Counts the bytes actually read, so a body with an unknown length
                        // (contentLength -1) or an understated one still stops past 16,777,216
                        // bytes.
                        if (written > MAX_BYTES) throw IOException("font too large")
                        out.write(buf, 0, n)
                    }
                }
            }
        }
        val typeface = typefaceOf(tmp) ?: run {
            tmp.delete()
            throw IOException("font unreadable")
        }
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IOException("font unreadable")
        }
        // Keep only this URL's file for the key; earlier revisions are dead weight.
        val stale = Regex("^${Regex.escape(font.key)}-[0-9a-f]{24}\\.ttf$")
        // The pattern matches only this key followed by exactly 24 hex digits and .ttf, so other
        // keys' files and .part files are left alone.
        dir.listFiles()?.forEach { if (it.name != file.name && stale.matches(it.name)) it.delete() }
        return typeface
    }

    /** Parse a TTF/OTF file into a Typeface, or null if Android rejects it. */
    private fun typefaceOf(file: File): Typeface? =
        runCatching { Typeface.createFromFile(file) }.getOrNull()
            ?.takeUnless { it == Typeface.DEFAULT }
}
