/*
 * Uploads one picked image through the controller and appends the returned string to attachments,
 * or stores the failure's userMessage() in error; uploading is cleared afterwards in both cases.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.net.userMessage

internal suspend fun uploadReportAttachment(
    controller: ChatController,
    context: Context,
    uri: Uri,
    attachments: SnapshotStateList<String>,
    error: MutableState<String?>,
    uploading: MutableState<Boolean>,
) {
    // A failed upload leaves attachments unchanged.
    runCatching { controller.uploadImage(context, uri) }
        .onSuccess { attachments += it }
        .onFailure { error.value = it.userMessage() }
    uploading.value = false
}
