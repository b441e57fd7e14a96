/*
 * Renders one upload progress row in the group files list, with an action to cancel that upload.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.feature.chat.toast
import kotlinx.coroutines.Job

internal class GroupFilesUploadItem(
    private val file: PickedFile,
    private val ratio: Float,
    private val context: Context,
    private val uploadJobState: MutableState<Job?>,
    private val progressState: MutableState<Pair<PickedFile, Float>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Cancels the stored upload job if there is one, clears the shared progress even when no
        // job was stored, and then shows a toast saying the upload was cancelled.
        val onCancel: () -> Unit = remember(context) {
            {
                uploadJobState.value?.cancel()
                progressState.value = null
                context.toast("已取消上传")
            }
        }
        UploadProgressRow(file, ratio, onCancel)
    }
}
