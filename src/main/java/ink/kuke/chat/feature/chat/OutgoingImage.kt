package ink.kuke.chat.feature.chat

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 乐观图片消息中单张图片的上传状态 —— 与 [PendingMessage] 配对。
 * [uri] 是本地选中的图片句柄。
 */
class OutgoingImage(val uri: Uri) {
    /** 上传后的 URL;上传成功前为 null。 */
    var url: String? by mutableStateOf(null)

    /** 0..1 的上传进度。 */
    var progress: Float by mutableFloatStateOf(0f)
}
