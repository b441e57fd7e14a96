/*
 * Renders the group conversation's file quota card as a lazy-list item and wires its two actions.
 * Choosing a default retention value calls the API in the supplied coroutine scope. On success it
 * shows a toast, asks the app graph's conversations to refresh, and reloads the file list through
 * loadGroupFiles with every screen state holder. A failed API call only shows the error's user
 * message. The other action navigates to the group's files route.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.GroupPlusRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Most of these state holders are kept only to be handed on to loadGroupFiles; quotaState is also
 * read directly for the card.
 */
internal class GroupFilesQuotaItem(
    private val staff: Boolean,
    private val scope: CoroutineScope,
    private val api: GroupPlusApi,
    private val conversationId: Long,
    private val context: Context,
    private val graph: AppGraph,
    private val cache: CacheSlot<GroupFilesSnapshot>,
    private val nav: AppNav,
    private val quotaState: MutableState<FileQuota?>,
    private val folderState: MutableState<GroupFileFolder?>,
    private val searchOpenState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val filesState: MutableState<List<GroupFile>>,
    private val loadingState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val loadedKeyState: MutableState<Pair<Long, String>?>,
    private val totalState: MutableState<Int>,
    private val foldersState: MutableState<List<GroupFileFolder>>,
    private val canManageFoldersState: MutableState<Boolean>,
    private val canTidyFoldersState: MutableState<Boolean>,
    private val folderLimitState: MutableState<Int>,
    private val errorState: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Falls back to a default FileQuota while no quota is loaded, so the card can render
        // before the first load finishes.
        val q = quotaState.value ?: FileQuota()
        // The remember keys cover only the captured objects; the state holders are read when the
        // lambda runs, so new values reach it without rebuilding the lambda.
        val onSetTtl: (Int) -> Unit = remember(scope, api, conversationId, context, graph, cache) {
            {
                    h ->
                scope.launch {
                    // Wraps only the API call, so an error it throws becomes a toast in onFailure
                    // instead of ending the coroutine.
                    runCatching {
                        api.setDefaultTtl(
                            conversationId,
                            h
                        )
                    }
                        .onSuccess {
                            // The message says files uploaded from now on are kept by default for
                            // ttlLabel(h), where h is the value QuotaCard passed in.
                            context.toast(
                                "之后上传的文件默认保留 ${ttlLabel(h)}"
                            )
                            graph.conversations.refreshSoon(0L)
                            // Silent reload with the same conversation and cache; quotaState is
                            // passed along with the file and folder states, so the reload can
                            // update the card after the new default is saved.
                            loadGroupFiles(
                                folderState,
                                searchOpenState,
                                queryState,
                                filesState,
                                loadingState,
                                refreshingState,
                                loadingMoreState,
                                api,
                                conversationId,
                                cache,
                                loadedKeyState,
                                totalState,
                                quotaState,
                                foldersState,
                                canManageFoldersState,
                                canTidyFoldersState,
                                folderLimitState,
                                errorState,
                                context,
                                silent = true
                            )
                        }
                        .onFailure { context.toast(it.userMessage()) }
                }
            }
        }
        // Keyed on nav and conversationId, so QuotaCard receives the same lambda instance across
        // recompositions until either changes.
        val onOpenFiles: () -> Unit = remember(nav, conversationId) { { nav.go(GroupPlusRoute(conversationId, "files")) } }
        QuotaCard(q, staff, onSetTtl, onOpenFiles)
    }
}
