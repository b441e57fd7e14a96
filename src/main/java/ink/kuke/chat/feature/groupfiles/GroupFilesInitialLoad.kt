/*
 * Wraps the first load of the group file list. The class holds the screen's shared MutableState
 * holders, the API, the conversation id, the cache slot and the context. load() passes them
 * unchanged to loadGroupFiles with reset set to true. GroupFilesLoadMoreCollector passes the same
 * set of states with reset false, so both paths write into the same holders.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi

/**
 * Keeps no state of its own, and every value it forwards is a reference the caller also holds. Any
 * write loadGroupFiles makes to these holders is therefore seen by the screen that created them.
 */
internal class GroupFilesInitialLoad(
  private val folder: MutableState<GroupFileFolder?>,
  private val searchOpen: MutableState<Boolean>,
  private val query: MutableState<String>,
  private val files: MutableState<List<GroupFile>>,
  private val loading: MutableState<Boolean>,
  private val refreshing: MutableState<Boolean>,
  private val loadingMore: MutableState<Boolean>,
  private val api: GroupPlusApi,
  private val conversationId: Long,
  private val cache: CacheSlot<GroupFilesSnapshot>,
  private val loadedKey: MutableState<Pair<Long, String>?>,
  private val total: MutableState<Int>,
  private val quota: MutableState<FileQuota?>,
  private val folders: MutableState<List<GroupFileFolder>>,
  private val canManageFolders: MutableState<Boolean>,
  private val canTidyFolders: MutableState<Boolean>,
  private val folderLimit: MutableState<Int>,
  private val error: MutableState<String?>,
  private val context: Context,
) {
  /**
   * Suspends until loadGroupFiles returns, so the caller's coroutine decides when the load runs
   * and cancelling that coroutine cancels it.
   */
  suspend fun load() = loadGroupFiles(
    folder = folder,
    searchOpen = searchOpen,
    query = query,
    files = files,
    loading = loading,
    refreshing = refreshing,
    loadingMore = loadingMore,
    api = api,
    conversationId = conversationId,
    cache = cache,
    loadedKey = loadedKey,
    total = total,
    quota = quota,
    folders = folders,
    canManageFolders = canManageFolders,
    canTidyFolders = canTidyFolders,
    folderLimit = folderLimit,
    error = error,
    context = context,
    reset = true,
  )
}
