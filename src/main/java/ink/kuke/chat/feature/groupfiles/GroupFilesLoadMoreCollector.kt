/*
 * Decides, for each last-visible index it receives, whether to fetch another page of group files.
 * If so, it calls loadGroupFiles with reset false, using the same shared states as the first load.
 * GroupFilesScrollWatcher feeds it indices from the list layout. The fetch is skipped while a load
 * or load-more is running, or once files holds total entries.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import kotlinx.coroutines.flow.FlowCollector

internal class GroupFilesLoadMoreCollector(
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
) : FlowCollector<Int> {
  /**
   * value is the index of the last visible item. Flow collection calls emit one value at a time,
   * so a newer index waits until the fetch started here returns.
   */
  override suspend fun emit(value: Int) {
    // Example: with 40 files loaded and a total of 40 this is false, so reaching the end does
    // nothing. With 20 loaded of 55 a fetch is allowed if neither flag is set.
    val canLoadMore = !loading.value && !loadingMore.value && files.value.size < total.value
    // Fetch the next page once the last visible item is within three items of the end.
    if (canLoadMore && value >= listState.layoutInfo.totalItemsCount - 3) {
      // With 20 items laid out the threshold is 17, so any index of 17 or more fetches. An empty
      // list has 0 items and index 0 against a threshold of -3, so it fetches whenever files is
      // still below total.
      loadGroupFiles(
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
        reset = false,
      )
    }
  }
}
