package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID

/** Names photos taken by the system camera, maps their `content://` uris back to files and sweeps old temps.
 *  All shots live in the app's `cacheDir/camera/`; every uri coming back is checked through [fileOf]. */
internal object CameraShots {
    private const val DIR = "camera"
    private const val TAG = "CameraShots"

    private fun authority(context: Context): String = "${context.packageName}.fileprovider"

    /** Creates a fresh, empty file in `cacheDir/camera/` and returns it together with its FileProvider `content://` [Uri]. */
    @Throws(IOException::class)
    fun newShot(context: Context): Pair<File, Uri> {
        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        val file = File(dir, "${UUID.randomUUID().toString().replace("-", "")}.jpg").apply { createNewFile() }
        return file to FileProvider.getUriForFile(context, authority(context), file)
    }

    /** A camera-temp `content://` → its backing [File], only when it has this app's authority and points directly inside
     *  the camera dir; else null. The canonical-path parent check rejects `..` segments and symlinks leaving the dir. */
    fun fileOf(context: Context, uri: Uri): File? {
        if (uri.authority != authority(context)) return null
        val segments = uri.pathSegments
        // Only a two-segment path starting with the camera dir name passes, so other paths are
        // rejected before touching disk.
        if (segments.size != 2 || segments[0] != DIR) return null
        val dir = File(context.cacheDir, DIR)
        val file = File(dir, segments[1])
        // canonicalFile can throw IOException, and any failure counts as outside the dir.
        // Comparing parents also rejects files in nested subdirectories.
        val underDir = runCatching { file.canonicalFile.parentFile == dir.canonicalFile }.getOrDefault(false)
        return if (underDir) file else null
    }

    /** Deletes one camera temp by its uri. A no-op for a uri that [fileOf] does not accept. */
    fun delete(context: Context, uri: Uri) {
        fileOf(context, uri)?.delete()
    }

    /** Deletes camera temps last modified more than [maxAgeMs] ago. Failures are logged and swallowed. */
    fun sweep(context: Context, maxAgeMs: Long) {
        // Example: at now=10_000 with maxAgeMs=3_000, cutoff is 7_000; files modified at 7_000
        // or later stay.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        runCatching {
            // listFiles returns null when the dir is missing, making the sweep a no-op.
            File(context.cacheDir, DIR).listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
        }.onFailure { Log.w(TAG, "sweep failed", it) }
    }
}
