/*
 * Draws the folder at index as a row with an open action wired to the shared folder, file, total,
 * error and loading states, plus an acting action only when folders may be managed or tidied.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder

// 文件夹行；能管理或整理文件夹时才提供操作入口。
@Composable
internal fun LazyItemScope.GroupFilesFolderItem(
    items: List<GroupFileFolder>, folderState: MutableState<GroupFileFolder?>,
    filesState: MutableState<List<GroupFile>>, totalState: MutableState<Int>,
    errorState: MutableState<String?>, loadingState: MutableState<Boolean>,
    canManageFolders: MutableState<Boolean>, canTidyFolders: MutableState<Boolean>,
    folderActing: MutableState<GroupFileFolder?>, index: Int,
) {
    val f = items[index]
    // Keyed on f alone, so the same action object is reused across recompositions until the folder
    // item changes.
    val openAction = remember(f) {
        FolderOpenAction(f, folderState, filesState, totalState, errorState, loadingState)
    }
    // With neither permission set, null is passed, so the row offers no acting action.
    val actingAction = if (canManageFolders.value || canTidyFolders.value) {
        remember(f) { FolderActingAction(f, folderActing) }
    } else {
        null
    }
    FolderRow(f, openAction, actingAction)
}
