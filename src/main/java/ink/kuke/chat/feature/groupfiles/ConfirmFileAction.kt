/*
 * Packs one GroupFile, the conversation id, the API and the screen's shared state holders into a
 * no-argument callback that runs confirmFileAction on that file. Every field is a reference passed
 * straight through, so any change made through these MutableState instances is seen by every other
 * callback built from the same holders.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import kotlinx.coroutines.CoroutineScope

class ConfirmFileAction(val scope: CoroutineScope, val busy: MutableState<Any?>, val api: GroupPlusApi, val conversationId: Long, val file: GroupFile, val context: Context, val folders: MutableState<Any?>, val files: MutableState<Any?>, val currentFolder: MutableState<Any?>, val showMenu: MutableState<Any?>, val selectedFile: MutableState<Any?>, val showRename: MutableState<Any?>, val showMove: MutableState<Any?>, val showDelete: MutableState<Any?>, val cache: CacheSlot<Any>, val pendingFile: MutableState<Any?>, val pendingFolder: MutableState<Any?>, val query: MutableState<Any?>, val refreshing: MutableState<Any?>, val error: MutableState<Any?>, val page: MutableState<Any?>, val hasMore: MutableState<Any?>) : () -> Any? {
    /**
     * Here cache comes before pendingFile and pendingFolder, the reverse of FolderAction, so each
     * forwarding call must follow its own target's parameter order.
     */
    override operator fun invoke() = confirmFileAction(scope, busy, api, conversationId, file, context, folders, files, currentFolder, showMenu, selectedFile, showRename, showMove, showDelete, cache, pendingFile, pendingFolder, query, refreshing, error, page, hasMore)
}
