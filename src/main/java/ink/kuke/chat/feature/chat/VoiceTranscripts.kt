/*
 * Keeps transcription results per message id in an observable map, so Compose readers recompose
 * when entries change.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * 语音转文字结果的进程内缓存，按消息 id 存放。
 */
object VoiceTranscripts {

    /** 转写文本（可为 `null`）和是否展开。 */
    data class Entry(val text: String?, val expanded: Boolean)

    val entries: SnapshotStateMap<Long, Entry> = mutableStateMapOf()

    /**
     * An id with no entry counts as collapsed.
     */
    fun expanded(messageId: Long) = entries[messageId]?.expanded == true

    fun collapse(messageId: Long) {
        // Only existing entries are updated; an unknown id adds nothing.
        entries[messageId]?.let { entries[messageId] = it.copy(expanded = false) }
    }
}
