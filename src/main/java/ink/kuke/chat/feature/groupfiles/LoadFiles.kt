/*
 * Wraps loadFiles and its captured state as a no-argument callback, so the same load can run again
 * and again without rebuilding its long argument list.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import kotlinx.coroutines.CoroutineScope

class LoadFiles(val scope: CoroutineScope, val busy: MutableState<Any?>, val folders: MutableState<Any?>, val files: MutableState<Any?>, val currentFolder: MutableState<Any?>, val showMenu: MutableState<Any?>, val selectedFile: MutableState<Any?>, val showRename: MutableState<Any?>, val showMove: MutableState<Any?>, val api: GroupPlusApi, val conversationId: Long, val cache: CacheSlot<Any>, val showDelete: MutableState<Any?>, val pendingFile: MutableState<Any?>, val pendingFolder: MutableState<Any?>, val query: MutableState<Any?>, val refreshing: MutableState<Any?>, val error: MutableState<Any?>, val page: MutableState<Any?>, val hasMore: MutableState<Any?>, val context: Context) : () -> Any? {
    /**
     * Most parameters share the type MutableState<Any?>, so passing two of them in swapped order
     * still compiles, and the wrong state would be read or written without any error.
     */
    override operator fun invoke() = loadFiles(scope, busy, folders, files, currentFolder, showMenu, selectedFile, showRename, showMove, api, conversationId, cache, showDelete, pendingFile, pendingFolder, query, refreshing, error, page, hasMore, context)
}
