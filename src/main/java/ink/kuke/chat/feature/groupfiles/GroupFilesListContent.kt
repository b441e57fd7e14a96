/*
 * Renders the group files screen's body: either one full-width state message or a lazy list of
 * quota, upload progress, folders and files. Screen state lives in MutableState holders passed
 * into the class, so the list, the scroll watcher and each item read and write the same values.
 * Content picks a message or the list from those holders on each recomposition, and
 * buildLazyColumn turns them into keyed list items in a fixed order. A LaunchedEffect runs a
 * scroll watcher alongside, which receives the same holders and the API.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Pull-to-refresh content of the group files screen: a state message or the folder/file list.
internal class GroupFilesListContent(
    private val api: GroupPlusApi,
    private val conversationId: Long,
    private val cache: CacheSlot<GroupFilesSnapshot>,
    private val context: Context,
    private val searching: Boolean,
    private val staff: Boolean,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val nav: AppNav,
    private val type: KcType,
    private val colors: KcColors,
    private val canUpload: Boolean,
    private val stateName: String,
    private val files: MutableState<List<GroupFile>>,
    private val total: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val folder: MutableState<GroupFileFolder?>,
    private val searchOpen: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val loadedKey: MutableState<Pair<Long, String>?>,
    private val quota: MutableState<FileQuota?>,
    private val folders: MutableState<List<GroupFileFolder>>,
    private val canManageFolders: MutableState<Boolean>,
    private val canTidyFolders: MutableState<Boolean>,
    private val folderLimit: MutableState<Int>,
    private val error: MutableState<String?>,
    private val tick: MutableState<Int>,
    private val progress: MutableState<Pair<PickedFile, Float>?>,
    private val uploadJob: MutableState<Job?>,
    private val folderActing: MutableState<GroupFileFolder?>,
    private val acting: MutableState<GroupFile?>,
) {
    // Declared as a BoxScope extension, so it must be called from inside a Box, such as the
    // pull-to-refresh container.
    @Composable
    fun BoxScope.Content() {
        // Kept across recompositions and shared by the LazyColumn and the scroll watcher, so both
        // work with the same scroll position.
        val state = rememberLazyListState()
        // The effect restarts when the list state, the number of loaded files or the total
        // changes. Compose cancels the previous watcher's coroutine first. For example, after a
        // page takes files from 20 to 40, a fresh watcher starts against the longer list.
        LaunchedEffect(state, files.value.size, total.value) {
            GroupFilesScrollWatcher(
                state,
                loading,
                loadingMore,
                files,
                total,
                folder,
                searchOpen,
                query,
                refreshing,
                api,
                conversationId,
                cache,
                loadedKey,
                quota,
                folders,
                canManageFolders,
                canTidyFolders,
                folderLimit,
                error,
                context
            ).watch()
        }
        // True only when no folder is open and search is closed. Folders and the root label are
        // shown only in this case.
        val atRoot = folder.value == null && !searchOpen.value
        // Branch order sets priority: the search prompt wins even over loaded files, and the
        // loading and error messages show only while the file list is empty.
        when {
            // Search is open but no search is running yet, so a hint replaces the list, whatever
            // files are still held.
            searchOpen.value && !searching -> StateText(
                "输入文件名，搜索所有文件夹里的文件",
                Modifier.fillMaxWidth().padding(top = 80.dp)
            )

            // With files already present, a reload keeps the current list on screen instead of
            // replacing it with this message.
            loading.value && files.value.isEmpty() -> StateText("正在加载…", Modifier.fillMaxWidth().padding(top = 80.dp))
            // The branch condition has already checked that error is not null. The retry callback
            // increments tick, a counter shared through the constructor.
            error.value != null && files.value.isEmpty() -> StateText(
                error.value!!,
                Modifier.fillMaxWidth().padding(top = 80.dp),
                true,
                { tick.value++ }
            )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = state,
                contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Every holder is passed on, so items can change screen state directly, for
                // example when opening a folder or cancelling an upload.
                buildLazyColumn(
                    atRoot,
                    folder,
                    searchOpen,
                    staff,
                    scope,
                    api,
                    conversationId,
                    context,
                    graph,
                    cache,
                    nav,
                    quota,
                    query,
                    files,
                    loading,
                    refreshing,
                    loadingMore,
                    loadedKey,
                    total,
                    folders,
                    canManageFolders,
                    canTidyFolders,
                    folderLimit,
                    error,
                    progress,
                    uploadJob,
                    folderActing,
                    type,
                    colors,
                    searching,
                    canUpload,
                    stateName,
                    acting
                )
            }
        }
    }
}

// Items of the list: quota header, upload progress, folders, files and the loading-more footer.
private fun LazyListScope.buildLazyColumn(
    atRoot: Boolean,
    folder: MutableState<GroupFileFolder?>,
    searchOpen: MutableState<Boolean>,
    staff: Boolean,
    scope: CoroutineScope,
    api: GroupPlusApi,
    conversationId: Long,
    context: Context,
    graph: AppGraph,
    cache: CacheSlot<GroupFilesSnapshot>,
    nav: AppNav,
    quota: MutableState<FileQuota?>,
    query: MutableState<String>,
    files: MutableState<List<GroupFile>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loadedKey: MutableState<Pair<Long, String>?>,
    total: MutableState<Int>,
    folders: MutableState<List<GroupFileFolder>>,
    canManageFolders: MutableState<Boolean>,
    canTidyFolders: MutableState<Boolean>,
    folderLimit: MutableState<Int>,
    error: MutableState<String?>,
    progress: MutableState<Pair<PickedFile, Float>?>,
    uploadJob: MutableState<Job?>,
    folderActing: MutableState<GroupFileFolder?>,
    type: KcType,
    colors: KcColors,
    searching: Boolean,
    canUpload: Boolean,
    stateName: String,
    acting: MutableState<GroupFile?>,
) {
    // Same test as atRoot, so the quota header appears only at the top level outside search.
    if (folder.value == null && !searchOpen.value) {
        item(key = "quota") {
            // The call returns an item body, which is then invoked with this item's LazyItemScope
            // as the receiver.
            GroupFilesQuotaItem(
                staff,
                scope,
                api,
                conversationId,
                context,
                graph,
                cache,
                nav,
                quota,
                folder,
                searchOpen,
                query,
                files,
                loading,
                refreshing,
                loadingMore,
                loadedKey,
                total,
                folders,
                canManageFolders,
                canTidyFolders,
                folderLimit,
                error
            )(this)
        }
    }
    // Read once and destructured, so the file and fraction shown come from the same progress pair.
    val upload = progress.value
    if (upload != null) {
        val (file, fraction) = upload
        item(key = "uploading") {
            // Shown in every view, including inside a folder or during search, because only a
            // non-null progress is checked.
            GroupFilesUploadItem(file, fraction, context, uploadJob, progress)(this)
        }
    }
    // Folders are listed only at the root. Inside a folder or during search, only files appear.
    if (atRoot && folders.value.isNotEmpty()) {
        // Keys are prefixed with "folder-", so they cannot clash with file items, which are keyed
        // by file id. Each row gets the whole list and its index, not the single folder.
        itemsIndexed(folders.value, key = { _, it -> "folder-${it.id}" }) { index, _ ->
            GroupFilesFolderItem(
                folders.value,
                folder,
                files,
                total,
                error,
                loading,
                canManageFolders,
                canTidyFolders,
                folderActing,
                index
            )
        }
        // The label appears only when both folders and root files exist, to separate the two
        // groups.
        if (files.value.isNotEmpty()) {
            item(key = "root-label") {
                GroupFilesRootLabel(type, colors)
            }
        }
    }
    // An empty file list shows the empty state unless the root already has folders to show.
    if (files.value.isEmpty()) {
        // For example, at the root with three folders and no files, no empty item is added. Inside
        // an empty folder, it is.
        if (!atRoot || folders.value.isEmpty()) {
            item(key = "empty") {
                GroupFilesEmptyState(searching, canUpload, stateName, folder, colors, type)
            }
        }
    } else {
        // Compose requires item keys to be unique within one list, so two files with the same id
        // in the list would fail.
        items(files.value, key = { it.id }) { file ->
            FileRow(file, searching, remember(file) { SetActingFileAction(file, acting) })
        }
        // The footer is only added after existing files, never to an empty list.
        if (loadingMore.value) {
            item(key = "more") {
                GroupFilesLoadingText(type, colors)
            }
        }
    }
}
