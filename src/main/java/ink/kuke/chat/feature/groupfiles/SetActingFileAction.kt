/*
 * Callable that, when invoked, marks its file as the one being acted on.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.runtime.MutableState
import ink.kuke.chat.feature.groupplus.GroupFile

// 把当前操作的文件设为 file。
internal class SetActingFileAction(
    private val file: GroupFile,
    private val acting: MutableState<GroupFile?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier choice.
        acting.value = file
    }
}
