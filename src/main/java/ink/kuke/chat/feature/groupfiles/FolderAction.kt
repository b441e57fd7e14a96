/*
 * Binds one GroupFileFolder and the shared screen state into a no-argument callback that runs
 * folderAction. The instance stores only references and holds no state of its own, so what the
 * action writes through the MutableState holders reaches every other callback that shares them.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import kotlinx.coroutines.CoroutineScope

class FolderAction(val scope: CoroutineScope, val busy: MutableState<Any?>, val api: GroupPlusApi, val conversationId: Long, val folder: GroupFileFolder, val context: Context, val folders: MutableState<Any?>, val files: MutableState<Any?>, val currentFolder: MutableState<Any?>, val showMenu: MutableState<Any?>, val selectedFile: MutableState<Any?>, val showRename: MutableState<Any?>, val showMove: MutableState<Any?>, val showDelete: MutableState<Any?>, val pendingFile: MutableState<Any?>, val pendingFolder: MutableState<Any?>, val cache: CacheSlot<Any>, val query: MutableState<Any?>, val refreshing: MutableState<Any?>, val error: MutableState<Any?>, val page: MutableState<Any?>, val hasMore: MutableState<Any?>) : () -> Any? {
    /**
     * pendingFile and pendingFolder come before cache here, unlike in ConfirmFileAction, and the
     * call follows this class's own field order.
     */
    override operator fun invoke() = folderAction(scope, busy, api, conversationId, folder, context, folders, files, currentFolder, showMenu, selectedFile, showRename, showMove, showDelete, pendingFile, pendingFolder, cache, query, refreshing, error, page, hasMore)
}
