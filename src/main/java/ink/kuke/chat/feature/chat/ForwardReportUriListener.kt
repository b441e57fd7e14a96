/*
 * Starts a report attachment upload when an image URI is picked. The listener keeps the sheet
 * state it was built with and hands it, together with the URI, to onUriPicked. onUriPicked raises
 * the uploading flag and launches uploadReportAttachment in the given scope.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Passes a picked URI, together with the captured sheet state, to the handler in ChatForwardReport.
class ForwardReportUriListener(
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val controller: ChatController,
    private val context: Context,
    private val attachments: SnapshotStateList<String>,
    private val uploading: MutableState<Boolean>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        onUriPicked(scope, error, controller, context, attachments, uploading, uri)
    }
}

/** 举报附图选好了：标上传中，再把图传上去记进附图列表（失败写进 error）。 */
internal fun onUriPicked(
    scope: CoroutineScope,
    error: MutableState<String?>,
    controller: ChatController,
    context: Context,
    attachments: SnapshotStateList<String>,
    uploading: MutableState<Boolean>,
    uri: Uri,
) {
    // The flag is set synchronously, so it is already true before the upload coroutine runs.
    uploading.value = true
    scope.launch { uploadReportAttachment(controller, context, uri, attachments, error, uploading) }
}
