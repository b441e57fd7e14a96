/*
 * Builds a lazy-list footer that shows a load-more label and, when tapped, launches a search page
 * load in the given scope. The shared state holders are passed straight through to
 * chatSearchPageLoad. Those holders are the query, category, results, searched flag, loading flag,
 * error, nextBefore cursor and hasMore. The reload task hands over the same set.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatSearchLoadMoreItem(
    private val colors: KcColors,
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val category: MutableState<String>,
    private val results: MutableState<List<Message>>,
    private val searched: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val nextBefore: MutableState<Long?>,
    private val hasMore: MutableState<Boolean?>,
) {
    /**
     * The label text and the click's enabled flag both read the loading state. While a load runs,
     * the text switches to the loading string and taps are ignored, so a second page request
     * cannot start from this footer.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            if (chatSearchPageLoading(loading)) "加载中…" else "加载更多",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !chatSearchPageLoading(loading),
                    onClick = {
                        scope.launch {
                            // Passing reset = false separates this call from ChatSearchReloadTask,
                            // which passes true. nextBefore and hasMore go along so
                            // chatSearchPageLoad can continue from the current paging state.
                            chatSearchPageLoad(
                                query, category, results, searched, loading, error,
                                controller, nextBefore, hasMore, reset = false,
                            )
                        }
                    },
                )
                .padding(16.dp),
            color = colors.accent,
            style = KcTheme.type.secondary,
        )
    }
}
