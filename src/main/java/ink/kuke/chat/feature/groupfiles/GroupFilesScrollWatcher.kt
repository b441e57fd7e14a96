/*
 * Turns scrolling of the group file list into load-more requests. watch() observes the
 * LazyListState layout as a snapshot flow of the last visible index. It hands every new index to a
 * GroupFilesLoadMoreCollector built from the same shared states. That collector then decides
 * whether loadGroupFiles runs for the next page.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi

/**
 * Only stores what it forwards to the collector. The loading flags, files and total it passes are
 * read fresh by the collector for every index.
 */
internal class GroupFilesScrollWatcher(
  private val listState: LazyListState,
  private val loading: MutableState<Boolean>,
  private val loadingMore: MutableState<Boolean>,
  private val files: MutableState<List<GroupFile>>,
  private val total: MutableState<Int>,
  private val folder: MutableState<GroupFileFolder?>,
  private val searchOpen: MutableState<Boolean>,
  private val query: MutableState<String>,
  private val refreshing: MutableState<Boolean>,
  private val api: GroupPlusApi,
  private val conversationId: Long,
  private val cache: CacheSlot<GroupFilesSnapshot>,
  private val loadedKey: MutableState<Pair<Long, String>?>,
  private val quota: MutableState<FileQuota?>,
  private val folders: MutableState<List<GroupFileFolder>>,
  private val canManageFolders: MutableState<Boolean>,
  private val canTidyFolders: MutableState<Boolean>,
  private val folderLimit: MutableState<Int>,
  private val error: MutableState<String?>,
  private val context: Context,
) {
  /**
   * Does not return while the list is observed, because collecting a snapshotFlow suspends until
   * the calling coroutine is cancelled. Cancelling that coroutine is what stops the watching.
   */
  suspend fun watch() {
    // snapshotFlow re-reads layoutInfo after each snapshot change and emits only when the index
    // differs from the previous one. When no item is visible it yields 0.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
      .collect(GroupFilesLoadMoreCollector(
        listState = listState,
        loading = loading,
        loadingMore = loadingMore,
        files = files,
        total = total,
        folder = folder,
        searchOpen = searchOpen,
        query = query,
        refreshing = refreshing,
        api = api,
        conversationId = conversationId,
        cache = cache,
        loadedKey = loadedKey,
        quota = quota,
        folders = folders,
        canManageFolders = canManageFolders,
        canTidyFolders = canTidyFolders,
        folderLimit = folderLimit,
        error = error,
        context = context,
      ))
  }
}
