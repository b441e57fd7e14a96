/*
 * Uploads a picked image, passes the returned URL through the caller's transform into the profile
 * draft, and shows a toast on failure.
 */
package ink.kuke.chat.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope

/** 上传选中的图片，并把返回的地址写入草稿。 */
internal suspend fun pickInto(
    uploading: MutableState<Boolean>,
    graph: AppGraph,
    context: Context,
    uri: Uri,
    path: String,
    maxEdge: Int,
    transform: (ProfileDraft, String) -> ProfileDraft,
    draft: MutableState<ProfileDraft>,
    toast: ToastState,
    scope: CoroutineScope,
) {
    uploading.value = true
    runCatching {
        uploadImage(graph, context, uri, path, maxEdge)
    }.onSuccess { url ->
        draft.value = transform(draft.value, url)
    }.onFailure {
        toast.show(userMessage(it), scope)
    }
    // The flag is cleared after either outcome, because runCatching absorbs the upload error and
    // the function continues to this line.
    uploading.value = false
}
