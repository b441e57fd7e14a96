/*
 * Reloads the group file list from the start by passing every state holder it receives straight to
 * loadGroupFiles, with both the silent and reset flags set. It changes no state itself and adds no
 * handling of its own. Whatever loadGroupFiles does with the folder, search query, cache, loaded
 * key and error holders applies unchanged.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi

import kotlin.Pair

/**
 * The parameters are in the same order loadGroupFiles takes its arguments, so each one is
 * forwarded position by position.
 */
internal suspend fun refreshGroupFiles(
    folder: MutableState<GroupFileFolder?>, searchOpen: MutableState<Boolean>, query: MutableState<String>,
    files: MutableState<List<GroupFile>>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>, api: GroupPlusApi, conversationId: Long,
    cache: CacheSlot<GroupFilesSnapshot>, loadedKey: MutableState<Pair<Long, String>?>,
    total: MutableState<Int>, quota: MutableState<FileQuota?>, folders: MutableState<List<GroupFileFolder>>,
    canManageFolders: MutableState<Boolean>, canTidyFolders: MutableState<Boolean>,
    folderLimit: MutableState<Int>, error: MutableState<String?>, context: Context
) {
    // Both flags are set here; silent = true is what sets this apart from the reload after a
    // delete, which passes reset = true alone.
    loadGroupFiles(
        folder, searchOpen, query, files, loading, refreshing, loadingMore, api, conversationId, cache, loadedKey, total,
        quota, folders, canManageFolders, canTidyFolders, folderLimit, error, context, silent = true, reset = true,
    )
}
