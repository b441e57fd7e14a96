/*
 * Listens to realtime events for one conversation and turns the relevant ones into a debounced
 * reload of the group file screen. Three event types qualify. A folder-deleted event naming the
 * folder that is open now also shows a toast and returns to root at once, before any reload.
 * Reloads are launched in the given scope. pending holds the latest reload job so that a newer
 * event can cancel it.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.realtime.RealtimeEvent
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** 实时：文件/空间变化，或文件夹列表变了——都重拉一遍（防抖）。
 *  如果正好删了我当前进去的那个文件夹，就 toast 提醒并退回根目录。 */
internal class RealtimeFolderCollector(
    private val conversationId: Long,
    private val context: Context,
    var pending: Job?,
    private val scope: CoroutineScope,
    private val folderState: MutableState<GroupFileFolder?>,
    private val filesState: MutableState<List<GroupFile>>,
    private val totalState: MutableState<Int>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val searchOpenState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val refreshingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val api: GroupPlusApi,
    private val cache: CacheSlot<GroupFilesSnapshot>,
    private val loadedKeyState: MutableState<Pair<Long, String>?>,
    private val quotaState: MutableState<FileQuota?>,
    private val foldersState: MutableState<List<GroupFileFolder>>,
    private val canManageFoldersState: MutableState<Boolean>,
    private val canTidyFoldersState: MutableState<Boolean>,
    private val folderLimitState: MutableState<Int>,
) : FlowCollector<RealtimeEvent> {
    /**
     * Called once per collected event. Events of other types, or for another conversation, return
     * without touching any state.
     */
    override suspend fun emit(event: RealtimeEvent) {
        val relevant = event.type == "group.file.updated" ||
            event.type == "group.plus.updated" ||
            event.type == "group.file.folders.changed"
        // conversation_id must be a JSON primitive whose text parses as a Long equal to
        // conversationId. For example, "42" matches 42, while a missing key, a non-primitive value
        // or non-numeric text drops the event.
        if (relevant && (event.data["conversation_id"] as? JsonPrimitive)?.content?.toLongOrNull() == conversationId) {
            if (event.type == "group.file.folders.changed") {
                val action = (event.data["action"] as? JsonPrimitive)?.content
                val deletedId = (event.data["folder_id"] as? JsonPrimitive)?.content?.toLongOrNull()
                // The deletedId != null check stops an event without a parsable folder_id from
                // matching the root view, where the open folder's id is null.
                if (action == "deleted" && deletedId != null && deletedId == folderState.value?.id) {
                    // The name is read before goRoot changes folderState, so the toast can still
                    // show it.
                    val name = folderState.value?.name
                    toast(context, "「$name」已被删除，里面的文件已移回根目录")
                    goRoot(folderState, filesState, totalState, errorState, loadingState)
                }
            }
            // Debounce: each relevant event cancels the previous pending job. Three events 100 ms
            // apart give a single reload, 300 ms after the last event.
            pending?.cancel()
            pending = scope.launch {
                // A cancel that arrives during this delay ends the job before loadGroupFiles is
                // called.
                delay(300)
                // Passes the same arguments and flags as the reload after a manual folder delete.
                loadGroupFiles(
                    folderState, searchOpenState, queryState,
                    filesState, loadingState, refreshingState, loadingMoreState, api, conversationId,
                    cache, loadedKeyState, totalState, quotaState,
                    foldersState, canManageFoldersState, canTidyFoldersState, folderLimitState,
                    errorState, context,
                    true, true,
                )
            }
        }
    }
}
