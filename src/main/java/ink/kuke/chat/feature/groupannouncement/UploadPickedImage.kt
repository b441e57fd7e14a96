package ink.kuke.chat.feature.groupannouncement

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.chat.uploadMessageImage

/** Upload one picked image, replacing its placeholder with the uploaded URL, or dropping it with a toast on failure. */
internal suspend fun uploadPickedImage(
    graph: AppGraph,
    context: Context,
    uri: Uri,
    images: SnapshotStateList<EditImage>,
    placeholder: EditImage,
) {
    runCatching { uploadMessageImage(graph, context, uri) }
        .onSuccess { url ->
            val idx = images.indexOfFirst { it.key == placeholder.key }
            if (idx >= 0) images[idx] = EditImage(placeholder.key, url, uri)
        }
        .onFailure { e ->
            images.removeAll { it.key == placeholder.key }   // drop the failed in-flight tile
            toast(context, "图片上传失败：${userMessage(e)}")
        }
}
