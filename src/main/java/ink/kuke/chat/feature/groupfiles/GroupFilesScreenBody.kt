/*
 * Lays out the group files screen from state holders the caller owns, placing a search bar above a
 * pull-to-refresh container. No state is created here: the same MutableState instances go both to
 * the refresh loader and to GroupFilesListContent, so a write from either is read by the other on
 * recomposition. A pull launches loadGroupFiles in the caller's scope with reset set to true. The
 * list is drawn by calling Content on a GroupFilesListContent built from those holders.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Screen body: optional search bar above the pull-to-refresh file list.
@Composable
internal fun GroupFilesScreenBody(
  scope: CoroutineScope,
  api: GroupPlusApi,
  conversationId: Long,
  cache: CacheSlot<GroupFilesSnapshot>,
  context: Context,
  searchOpen: MutableState<Boolean>,
  query: MutableState<String>,
  refreshing: MutableState<Boolean>,
  folder: MutableState<GroupFileFolder?>,
  files: MutableState<List<GroupFile>>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  loadedKey: MutableState<Pair<Long, String>?>,
  total: MutableState<Int>,
  quota: MutableState<FileQuota?>,
  folders: MutableState<List<GroupFileFolder>>,
  canManageFolders: MutableState<Boolean>,
  canTidyFolders: MutableState<Boolean>,
  folderLimit: MutableState<Int>,
  error: MutableState<String?>,
  searching: Boolean,
  staff: Boolean,
  graph: AppGraph,
  nav: AppNav,
  type: KcType,
  colors: KcColors,
  canUpload: Boolean,
  state: String,
  tick: MutableState<Int>,
  progress: MutableState<Pair<PickedFile, Float>?>,
  uploadJob: MutableState<Job?>,
  folderActing: MutableState<GroupFileFolder?>,
  acting: MutableState<GroupFile?>,
) {
    // Fills the screen so the refresh box's weight below can take whatever height the optional
    // search bar leaves.
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Reading searchOpen.value here ties the bar's presence to that state, so toggling it adds
      // or removes the bar and the list resizes.
      if (searchOpen.value) {
        val text = query.value
        // The close callback clears query as well as hiding the bar, so no leftover text stays in
        // query once the bar is gone.
        SearchBar(text, { query.value = it }, {searchOpen.value = false
            query.value = ""})
      }
      // The indicator follows refreshing.value; this block never writes it directly and only hands
      // it to loadGroupFiles.
      PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {scope.launch {
        // Each pull starts a separate coroutine in the caller's scope, and nothing here cancels a
        // load still running from an earlier pull.
        loadGroupFiles(
            api = api, conversationId = conversationId, cache = cache,
            context = context, folder = folder, folders = folders, files = files,
            folderLimit = folderLimit, total = total, quota = quota, loading = loading,
            loadingMore = loadingMore, error = error, canManageFolders = canManageFolders,
            canTidyFolders = canTidyFolders, reset = true, refreshing = refreshing,
            loadedKey = loadedKey, searchOpen = searchOpen, query = query)
      }},
        modifier = Modifier.fillMaxWidth().weight(1F),
      ) {
        // A new GroupFilesListContent is built on each recomposition of this block, and Content is
        // called with it as the receiver.
        with(GroupFilesListContent(
          searching = searching, staff = staff, scope = scope, api = api,
          conversationId = conversationId, context = context, nav = nav, type = type,
          colors = colors, canUpload = canUpload, stateName = state, tick = tick, progress = progress,
          uploadJob = uploadJob, acting = acting, folderActing = folderActing,
          folders = folders, canManageFolders = canManageFolders,
          canTidyFolders = canTidyFolders, folderLimit = folderLimit,
          searchOpen = searchOpen, query = query, folder = folder,
          files = files, total = total, quota = quota, loading = loading,
          loadingMore = loadingMore, error = error, loadedKey = loadedKey,
          refreshing = refreshing, cache = cache, graph = graph,
        )) { Content() }
      }
    }
}
