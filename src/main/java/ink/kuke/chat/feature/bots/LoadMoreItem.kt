/*
 * Renders a centered button below the square list that fetches another page of bots. All of its
 * state is shared MutableState: loadingMore blocks overlapping requests and sets the label, and
 * the result or an error message goes into square, squareItems and toast.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.SoftButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 加载更多 */
internal class LoadMoreItem(
    private val scope: CoroutineScope,
    private val api: BotApi,
    private val loadingMore: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val squareItems: MutableState<List<Bot>>,
    private val square: MutableState<BotSquarePage?>,
    private val toast: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            SoftButton(
                if (loadingMore.value) "正在加载…" else "加载更多",
                {
                    // Taps while a request is running do nothing.
                    if (!loadingMore.value) {
                        loadingMore.value = true
                        scope.launch {
                            // The second argument is the count of bots already loaded, so with 20
                            // shown the request passes the query and 20.
                            runCatching { api.square(query.value, squareItems.value.size) }.onSuccess { more ->
                                square.value = more
                                // Items are appended, so earlier pages stay in the list.
                                squareItems.value = squareItems.value + more.items
                            }.onFailure { toast.value = userMessage(it) }
                            // This line is reached after success or failure, so the button is
                            // enabled again either way.
                            loadingMore.value = false
                        }
                    }
                },
            )
        }
    }
}
