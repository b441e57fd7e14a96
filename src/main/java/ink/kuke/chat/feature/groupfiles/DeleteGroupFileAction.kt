/*
 * Deletes one group file on the server. Only if that call succeeds does it remove the file from
 * the shown list, lower the count, confirm with a toast and reload the list with reset = true
 * through the same state holders. Any thrown error becomes a toast, and the state is left
 * untouched.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi

import kotlin.Pair

internal suspend fun deleteGroupFileAction(
    api: GroupPlusApi, conversationId: Long, file: GroupFile, context: Context,
    files: MutableState<List<GroupFile>>, total: MutableState<Int>, folder: MutableState<GroupFileFolder?>,
    searchOpen: MutableState<Boolean>, query: MutableState<String>, loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>, loadingMore: MutableState<Boolean>,
    cache: CacheSlot<GroupFilesSnapshot>, loadedKey: MutableState<Pair<Long, String>?>,
    quota: MutableState<FileQuota?>, folders: MutableState<List<GroupFileFolder>>,
    canManageFolders: MutableState<Boolean>, canTidyFolders: MutableState<Boolean>,
    folderLimit: MutableState<Int>, error: MutableState<String?>
) {
    try {
        api.deleteFile(conversationId, file.id)
    } catch (e: Throwable) {
        context.toast(e.userMessage())
        // Returning early keeps the file in the list, since the server call failed.
        return
    }
    // The file is dropped locally first, so it disappears before the reload finishes.
    files.value = files.value.filterNot { it.id == file.id }
    // The count is clamped so that a count already at 0 stays 0 instead of becoming -1.
    total.value = (total.value - 1).coerceAtLeast(0)
    context.toast("已删除")
    loadGroupFiles(
        folder, searchOpen, query, files, loading, refreshing, loadingMore, api, conversationId, cache, loadedKey, total,
        quota, folders, canManageFolders, canTidyFolders, folderLimit, error, context, reset = true,
    )
}
