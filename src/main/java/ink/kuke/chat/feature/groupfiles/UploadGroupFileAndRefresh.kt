/*
 * Uploads one picked file to a group's file space, reports the outcome in a toast, then reloads
 * the file list with reset = true. Upload progress goes into a shared Compose state as the file
 * paired with a fraction, and that state is cleared once success or ordinary failure handling
 * finishes. On failure, certain API error codes also set needUpgrade or first return the view to
 * the root. Coroutine cancellation is rethrown instead of being handled as an upload failure.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import ink.kuke.chat.feature.groupplus.getApiCode
import java.util.concurrent.CancellationException

/**
 * Returns nothing: every result reaches the caller through toasts and the MutableState arguments,
 * which are written in place.
 */
internal suspend fun uploadGroupFileAndRefresh(
    graph: AppGraph,
    context: Context,
    conversationId: Long,
    file: PickedFile,
    announce: Boolean,
    permanent: Boolean,
    targetFolder: GroupFileFolder?,
    progress: MutableState<Pair<PickedFile, Float>?>,
    folder: MutableState<GroupFileFolder?>,
    searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    files: MutableState<List<GroupFile>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    api: GroupPlusApi,
    groupFilesCache: CacheSlot<GroupFilesSnapshot>,
    loadedSelectionKey: MutableState<Pair<Long, String>?>,
    total: MutableState<Int>,
    quotaState: MutableState<FileQuota?>,
    folders: MutableState<List<GroupFileFolder>>,
    canManageFolders: MutableState<Boolean>,
    canTidyFolders: MutableState<Boolean>,
    folderLimit: MutableState<Int>,
    errorMessage: MutableState<String?>,
    needUpgrade: MutableState<String?>,
) {
    // runCatching also catches cancellation, which is why onFailure rethrows CancellationException
    // before doing anything else.
    runCatching {
        // Progress example: for a 200-byte file with 50 bytes sent, the state becomes (file,
        // 0.25); a file of size 0 always reports 0 so that nothing is divided by zero.
        uploadGroupFile(
            graph,
            context,
            conversationId,
            file,
            announce,
            permanent,
            targetFolder?.id,
            { sent: Long ->
                // Fraction of the file sent so far, clamped to [0, 1]
                progress.value =
                    file to (if (file.size > 0L) (sent.toFloat() / file.size.toFloat()).coerceIn(0f, 1f) else 0f)
            },
        )
    }.onSuccess { uploaded ->
        toast(
            context,
            when {
                targetFolder == null || uploaded == null -> "上传成功"
                uploaded.folderId == targetFolder.id -> "上传成功"
                // The returned file can sit somewhere other than the requested folder. If it is in
                // the target folder, the toast is plain success. If it is temporary, the toast
                // says space ran out and it is a 24-hour file in the root. Otherwise the toast
                // says the folder is unavailable and the file is in the root.
                uploaded.temporary -> "空间不够，已作为 24 小时临时文件放在根目录"
                else -> "文件夹暂时不可用，文件已放在根目录"
            },
        )
        loadGroupFiles(
            folder = folder,
            searchOpen = searchActive,
            query = searchQuery,
            files = files,
            loading = loading,
            refreshing = refreshing,
            loadingMore = loadingMore,
            api = api,
            conversationId = conversationId,
            cache = groupFilesCache,
            loadedKey = loadedSelectionKey,
            total = total,
            quota = quotaState,
            folders = folders,
            canManageFolders = canManageFolders,
            canTidyFolders = canTidyFolders,
            folderLimit = folderLimit,
            error = errorMessage,
            context = context,
            reset = true,
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        val code = error.getApiCode()
        toast(context, error.folderErrorMessage())
        // Locked files and an exceeded quota also set needUpgrade to the user-facing message,
        // apart from the toast text built by folderErrorMessage.
        if (code == "files_locked" || code == "quota_exceeded") {
            needUpgrade.value = userMessage(error)
        }
        if (code == "folder_not_found") {
            // goRoot runs before the reload below, so loadGroupFiles starts from the folder state
            // goRoot leaves.
            goRoot(folder, files, total, errorMessage, loading)
        }
        // The list is reloaded after a failure too, with the same arguments as on success.
        loadGroupFiles(
            folder = folder,
            searchOpen = searchActive,
            query = searchQuery,
            files = files,
            loading = loading,
            refreshing = refreshing,
            loadingMore = loadingMore,
            api = api,
            conversationId = conversationId,
            cache = groupFilesCache,
            loadedKey = loadedSelectionKey,
            total = total,
            quota = quotaState,
            folders = folders,
            canManageFolders = canManageFolders,
            canTidyFolders = canTidyFolders,
            folderLimit = folderLimit,
            error = errorMessage,
            context = context,
            reset = true,
        )
    }
    // Reached only when onFailure did not rethrow, so a cancelled upload leaves progress
    // unchanged.
    progress.value = null
}
