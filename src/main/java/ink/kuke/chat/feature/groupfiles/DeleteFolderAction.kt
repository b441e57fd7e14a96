/*
 * Deletes a group-file folder through the API, then brings the local screen state back in line
 * with the server. On success it drops the folder from the list, leaves that folder if it is the
 * one open, and reloads the file listing. On failure it only shows a toast and changes no state.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi

/** 删除文件夹；里面的文件移回根目录。
 *  删完更新本地文件夹列表 + 如果删的是当前所在的文件夹，就回到根；再拉一次文件. */
internal suspend fun deleteFolderAndReload(
    api: GroupPlusApi, conversationId: Long, folder: GroupFileFolder,
    context: Context,
    foldersState: MutableState<List<GroupFileFolder>>,
    folderState: MutableState<GroupFileFolder?>,
    filesState: MutableState<List<GroupFile>>,
    totalState: MutableState<Int>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    searchOpenState: MutableState<Boolean>,
    queryState: MutableState<String>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    cache: CacheSlot<GroupFilesSnapshot>,
    loadedKeyState: MutableState<Pair<Long, String>?>,
    quotaState: MutableState<FileQuota?>,
    canManageFoldersState: MutableState<Boolean>,
    canTidyFoldersState: MutableState<Boolean>,
    folderLimitState: MutableState<Int>,
) {
    // runCatching turns any exception from the delete call into the onFailure branch. On success
    // the call's result is the count of files moved back to root.
    runCatching { api.deleteFolder(conversationId, folder.id) }
        .onSuccess { moved ->
            foldersState.value = foldersState.value.filterNot { it.id == folder.id }
            // For example, moved = 3 shows the message with the count, while 0 shows the plain
            // "deleted" text.
            toast(context, if (moved > 0) "已删除文件夹，$moved 个文件移回了根目录" else "已删除文件夹")
            // goRoot runs before the reload below, so loadGroupFiles, which is passed folderState,
            // no longer sees the deleted folder as the open one.
            if (folderState.value?.id == folder.id) {
                goRoot(folderState, filesState, totalState, errorState, loadingState)
            }
            // The reload runs even when a different folder was deleted, since the folder list and
            // root contents both changed.
            loadGroupFiles(
                folderState, searchOpenState, queryState,
                filesState, loadingState, refreshingState, loadingMoreState, api, conversationId,
                cache, loadedKeyState, totalState, quotaState,
                foldersState, canManageFoldersState, canTidyFoldersState, folderLimitState,
                errorState, context,
                true, true,
            )
        }
        .onFailure { toast(context, it.folderErrorMessage()) }
}
