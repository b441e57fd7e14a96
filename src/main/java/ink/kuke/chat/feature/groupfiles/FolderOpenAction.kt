/*
 * Callback object that binds one folder to the screen's folder, file list, total, error and
 * loading states, so a row can open it later.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.runtime.MutableState
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder

internal class FolderOpenAction(
    private val item: GroupFileFolder,
    private val folderState: MutableState<GroupFileFolder?>,
    private val filesState: MutableState<List<GroupFile>>,
    private val totalState: MutableState<Int>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Delegates entirely to openFolder, passing the folder last; which states change is decided
     * there.
     */
    override fun invoke() {
        openFolder(
            folderState,
            filesState,
            totalState,
            errorState,
            loadingState,
            item
        )
    }
}
