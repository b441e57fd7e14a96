/*
 * Moves one group file into a folder through GroupPlusApi.moveFiles, or back to the root when the
 * target is null, shows a toast with the outcome, and then rebuilds the file list. The receiver, a
 * nullable folder state, is passed unchanged to the loader as its first argument, along with every
 * state holder of the screen. The loader therefore writes its results straight into the caller's
 * state.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi

/**
 * The file is wrapped as a one-element id list. Success and failure both end in a reload, and they
 * differ only in the toast text and in the trailing flags passed to loadGroupFiles.
 */
internal suspend fun androidx.compose.runtime.MutableState<GroupFileFolder?>.moveFileToFolder(
    api: GroupPlusApi,
    conversationId: Long,
    file: GroupFile,
    target: GroupFileFolder?,
    context: Context,
    searchOpen: androidx.compose.runtime.MutableState<Boolean>,
    query: androidx.compose.runtime.MutableState<String>,
    files: androidx.compose.runtime.MutableState<List<GroupFile>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    cache: CacheSlot<GroupFilesSnapshot>,
    loadedKey: androidx.compose.runtime.MutableState<Pair<Long, String>?>,
    total: androidx.compose.runtime.MutableState<Int>,
    quota: androidx.compose.runtime.MutableState<FileQuota?>,
    folders: androidx.compose.runtime.MutableState<List<GroupFileFolder>>,
    canManageFolders: androidx.compose.runtime.MutableState<Boolean>,
    canTidyFolders: androidx.compose.runtime.MutableState<Boolean>,
    folderLimit: androidx.compose.runtime.MutableState<Int>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // A null target passes a null folder id to moveFiles. Any exception from the call is caught
    // here rather than thrown to the caller, so the onFailure branch handles it.
    runCatching { api.moveFiles(conversationId, listOf(file.id), target?.id) }
        .onSuccess {
            // A null target picks the fixed root message; otherwise the message includes the
            // target folder's name.
            context.toast(if (target == null) "已移回根目录" else "已移到「${target.name}」")
            reloadGroupFilesScreen(searchOpen, query, files, loading, refreshing, loadingMore, api, conversationId, cache, loadedKey, total, quota, folders, canManageFolders, canTidyFolders, folderLimit, error, context)
        }
        .onFailure {
            context.toast(it.folderErrorMessage())
            // The failure path calls the loader directly with two trailing true flags, one more
            // than reloadGroupFilesScreen passes.
            loadGroupFiles(this, searchOpen, query, files, loading, refreshing, loadingMore, api, conversationId, cache, loadedKey, total, quota, folders, canManageFolders, canTidyFolders, folderLimit, error, context, true, true)
        }
}
