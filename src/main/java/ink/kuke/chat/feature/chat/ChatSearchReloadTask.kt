/*
 * Wraps a reset-mode search load as a suspending function that takes a coroutine scope. It hands
 * the shared query, category, results and paging states to chatSearchPageLoad.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.Message
import kotlinx.coroutines.CoroutineScope

internal class ChatSearchReloadTask(
    private val query: MutableState<String>,
    private val category: MutableState<String>,
    private val results: MutableState<List<Message>>,
    private val searched: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val controller: ChatController,
    private val nextBefore: MutableState<Long?>,
    private val hasMore: MutableState<Boolean?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused, so the load runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // reset = true is the only difference from the load-more footer's call, which passes
        // false.
        chatSearchPageLoad(
            query, category, results, searched, loading, error,
            controller, nextBefore, hasMore, reset = true,
        )
    }
}
