/*
 * Returns a callback that opens the system camera to take one photo into a new file and, on
 * success, hands that file's FileProvider Uri to onShot. The file path is kept in saveable state
 * between launch and result. Empty or cancelled shots delete the file.
 */
package ink.kuke.chat.feature.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

/**
 * 调系统相机拍一张照片；拍到后把 FileProvider 的 Uri 交给 [onShot]。
 */
@Composable
internal fun rememberTakePhoto(onShot: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The launcher callback is registered once, so it reads onShot through this to call the latest
    // one.
    val currentOnShot by rememberUpdatedState(onShot)
    // 正在拍的照片路径，重建后仍保留
    var pending by rememberSaveable { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val path = pending ?: return@rememberLauncherForActivityResult
        pending = null
        val file = File(path)
        // A reported success with an empty file counts as a failed shot.
        if (ok && file.length() > 0L) {
            currentOnShot(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
        } else if (ok) {
            file.delete()
            toast(context, "没拍到照片，再试一次")
        } else {
            file.delete()
        }
    }
    return {
        val shot = runCatching { CameraShots.newShot(context) }
        if (shot.isSuccess) {
            val (file, uri) = shot.getOrThrow()
            // The path is set before launching so the result callback can find the file.
            pending = file.absolutePath
            val launch = runCatching { launcher.launch(uri) }
            // If launching throws, the path is cleared and the file deleted, so no stale shot
            // remains.
            if (launch.isFailure) {
                pending = null
                file.delete()
                toast(context, "相机打不开")
            }
        } else {
            toast(context, "相机打不开")
        }
    }
}
