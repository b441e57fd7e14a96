/*
 * Wraps loadGroupFiles as an extension on the nullable folder state, so a caller such as
 * moveFileToFolder can trigger a full reload with one call. The receiver goes in as the loader's
 * first argument, and the other arguments keep their order except context, which comes after
 * error. A single true flag is appended at the end.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi

/**
 * The expression body returns whatever loadGroupFiles returns, so a change to the loader's
 * signature or return type changes this function too. The trailing true is fixed here, while
 * moveFileToFolder's failure path passes a second true.
 */
internal suspend fun androidx.compose.runtime.MutableState<GroupFileFolder?>.reloadGroupFilesScreen(
    searchOpen: androidx.compose.runtime.MutableState<Boolean>,
    query: androidx.compose.runtime.MutableState<String>,
    files: androidx.compose.runtime.MutableState<List<GroupFile>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    api: GroupPlusApi,
    conversationId: Long,
    cache: CacheSlot<GroupFilesSnapshot>,
    loadedKey: androidx.compose.runtime.MutableState<Pair<Long, String>?>,
    total: androidx.compose.runtime.MutableState<Int>,
    quota: androidx.compose.runtime.MutableState<FileQuota?>,
    folders: androidx.compose.runtime.MutableState<List<GroupFileFolder>>,
    canManageFolders: androidx.compose.runtime.MutableState<Boolean>,
    canTidyFolders: androidx.compose.runtime.MutableState<Boolean>,
    folderLimit: androidx.compose.runtime.MutableState<Int>,
    error: androidx.compose.runtime.MutableState<String?>,
    context: Context,
) = loadGroupFiles(this, searchOpen, query, files, loading, refreshing, loadingMore, api, conversationId, cache, loadedKey, total, quota,
    folders, canManageFolders, canTidyFolders, folderLimit, error, context, true)
