/*
 * Wraps the search screen's rows, theme, result-count and paging states, keyboard controller,
 * navigation and conversation id into a function object that takes the list's scope and forwards
 * everything, scope last, to chatSearchResultList. The states are handed over as MutableState
 * holders, so the builder reads their current values.
 */
package ink.kuke.chat.feature.search

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Content of the search result list: hands the captured screen state to the list builder of the screen.
 */
internal class ChatSearchResultListContent(
    private val rows: List<ChatSearchRow>,
    private val type: KcType,
    private val colors: KcColors,
    private val capped: MutableState<Boolean>,
    private val total: MutableState<Int>,
    private val keyboard: SoftwareKeyboardController?,
    private val nav: AppNav,
    private val conversationId: Long,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * The rows are fixed when the instance is built, so a changed rows list needs a new instance
     * before it can reach the list builder.
     */
    override fun invoke(scope: LazyListScope) {
        chatSearchResultList(
            rows, type, colors, capped, total, keyboard, nav, conversationId, loadingMore, hasMore, scope
        )
    }
}
