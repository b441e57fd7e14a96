/*
 * Fixes a GroupFile and the shared state when the object is built, then takes the target folder as
 * the only argument each time it is invoked. A single instance can therefore serve every entry in
 * a folder list, with each choice sent to folderSelected together with the same captured file.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import kotlinx.coroutines.CoroutineScope

class FolderSelected(val file: GroupFile, val scope: CoroutineScope, val busy: MutableState<Any?>, val api: GroupPlusApi, val conversationId: Long, val context: Context, val folders: MutableState<Any?>, val files: MutableState<Any?>, val currentFolder: MutableState<Any?>, val showMenu: MutableState<Any?>, val selectedFile: MutableState<Any?>, val showRename: MutableState<Any?>, val showMove: MutableState<Any?>, val cache: CacheSlot<Any>, val showDelete: MutableState<Any?>, val pendingFile: MutableState<Any?>, val pendingFolder: MutableState<Any?>, val query: MutableState<Any?>, val refreshing: MutableState<Any?>, val error: MutableState<Any?>, val page: MutableState<Any?>, val hasMore: MutableState<Any?>) : (GroupFileFolder) -> Any? {
    /**
     * The incoming folder goes last, after all captured fields, to fill folderSelected's final
     * parameter.
     */
    override operator fun invoke(folder: GroupFileFolder) = folderSelected(file, scope, busy, api, conversationId, context, folders, files, currentFolder, showMenu, selectedFile, showRename, showMove, cache, showDelete, pendingFile, pendingFolder, query, refreshing, error, page, hasMore, folder)
}
