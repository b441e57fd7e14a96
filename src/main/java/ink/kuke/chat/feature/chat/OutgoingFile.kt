package ink.kuke.chat.feature.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.feature.groupfiles.PickedFile

/**
 * 乐观文件消息的上传状态 —— 与 [PickedFile] 配对,在文件类 [PendingMessage]
 * 上跟踪已上传字节数。
 */
class OutgoingFile(
    val picked: PickedFile,
    val direct: Boolean,
    val selfTransfer: Boolean = false,
) {
    /** 已上传字节数。 */
    var sent by mutableLongStateOf(0L)

    /** 0..1 进度,总量未知(0)则为 null。 */
    val progress: Float?
        get() = if (picked.size > 0) (sent.toFloat() / picked.size).coerceIn(0f, 1f) else null

    /** 此文件的上传句柄。 */
    internal var ticket: Any? = null

    /** 上传是否已完成。 */
    internal var uploaded: Boolean = false
}
