/*
 * Draws a centered button that fetches the next leaderboard page and appends it to the shared
 * extra state. The button's label and enabled flag are read from loadingMore and moreError, so one
 * click handler drives both the request and what the button shows. Each click launches in the
 * caller's scope and writes only to the passed-in MutableState objects.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.settings.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The "loading more" sentinel / load-more button block. */
@Composable
internal fun LazyItemScope.BoardLoadMoreItem(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    moreError: MutableState<String?>,
    graph: AppGraph,
    period: String,
    all: List<BoardItem>,
    extra: MutableState<List<BoardItem>>,
) {
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        SecondaryButton(
            text = when {
                // Loading is checked first, so the progress label wins even if an error was still
                // set.
                loadingMore.value -> "加载中…"
                // After a failure the error message replaces the label, and the same button then
                // retries the request.
                moreError.value != null -> moreError.value!!
                else -> "加载更多"
            },
            onClick = {
                scope.launch {
                    // Setting busy before the request disables the button on the next
                    // recomposition, and clearing the old error puts the label back to its normal
                    // text.
                    loadingMore.value = true
                    moreError.value = null
                    runCatching {
                        // The offset is all.size: with 50 rows shown, the request asks for rows 50
                        // to 99 (limit=50, offset=50).
                        val page: LevelBoard = kcJson.decodeFromJsonElement(
                            LevelBoard.serializer(),
                            graph.api.get("/levels/leaderboard?period=$period&limit=50&offset=${all.size}"),
                        )
                        page
                    }.onSuccess { page ->
                        extra.value = extra.value + page.items
                    }.onFailure { moreError.value = userMessage(it) }
                    // This runs after both success and failure because runCatching catches the
                    // error, so the button is always enabled again.
                    loadingMore.value = false
                }
            },
            enabled = !loadingMore.value,
        )
    }
}
