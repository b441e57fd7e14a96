/*
 * Holds a picked file, a destination folder, the app graph and the shared screen state, and
 * exposes them as a callback taking two Booleans that starts pickedFileUpload. Besides the listing
 * state, it also carries the uploading, uploadProgress and uploadDone holders, so anything reading
 * those sees the upload through the same instances.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import kotlinx.coroutines.CoroutineScope

class PickedFileUpload(val file: PickedFile, val scope: CoroutineScope, val busy: MutableState<Any?>, val uploading: MutableState<Any?>, val graph: AppGraph, val context: Context, val conversationId: Long, val folder: GroupFileFolder, val folders: MutableState<Any?>, val files: MutableState<Any?>, val currentFolder: MutableState<Any?>, val showMenu: MutableState<Any?>, val selectedFile: MutableState<Any?>, val showRename: MutableState<Any?>, val showMove: MutableState<Any?>, val api: GroupPlusApi, val cache: CacheSlot<Any>, val showDelete: MutableState<Any?>, val pendingFile: MutableState<Any?>, val pendingFolder: MutableState<Any?>, val query: MutableState<Any?>, val refreshing: MutableState<Any?>, val error: MutableState<Any?>, val page: MutableState<Any?>, val hasMore: MutableState<Any?>, val uploadProgress: MutableState<Any?>, val uploadDone: MutableState<Any?>) : (Boolean, Boolean) -> Any? {
    /**
     * overwrite and notify are given on each call and placed after the captured fields. Both are
     * Boolean, so swapping them at a call site compiles but sends the wrong choice.
     */
    override operator fun invoke(overwrite: Boolean, notify: Boolean) = pickedFileUpload(file, scope, busy, uploading, graph, context, conversationId, folder, folders, files, currentFolder, showMenu, selectedFile, showRename, showMove, api, cache, showDelete, pendingFile, pendingFolder, query, refreshing, error, page, hasMore, uploadProgress, uploadDone, overwrite, notify)
}
