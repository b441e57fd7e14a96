/*
 * Builds the per-index content lambda for a lazy conversation list. Each call takes one
 * conversation from items, checks its neighbours in visible to place it within the pinned block,
 * and renders a swipeable row. The open swipe, the menu target and the delete target live in
 * MutableState holders that all rows share, so each row's callbacks only write a conversation id
 * into them. The invite and remove actions run network calls on the given scope and report the
 * outcome through toasts.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The row comes from items[index], but its pinned neighbours come from visible at index - 1 and
 * index + 1, so both lists are expected to share order. A missing neighbour yields null, which
 * makes that row an edge of the pinned block.
 */
internal fun conversationItemContent(
    items: List<Conversation>,
    visible: List<Conversation>,
    onOpen: (Conversation) -> Unit,
    scope: CoroutineScope,
    graph: AppGraph,
    context: Context,
    drafts: State<Map<Long, String>>,
    openedSwipe: MutableState<Long?>,
    menuFor: MutableState<Long?>,
    deleting: MutableState<Long?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val conv = items[index]
    // First and last rows of the pinned block get their own styling
    val pinnedFirst = conv.pinned && visible.getOrNull(index - 1)?.pinned != true
    val pinnedLast = conv.pinned && visible.getOrNull(index + 1)?.pinned != true
    Box(
        modifier = Modifier
            .animateItem()
            .padding(bottom = if (pinnedLast) 6.dp else 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // When a swipe closes, openedSwipe is cleared only if it still holds this row's id. For
        // example, if openedSwipe is 7 and row 3 reports a close, the value stays 7, so a late
        // close cannot shut another row's newer swipe.
        SwipeConversationRow(
            conv = conv,
            pinnedFirst = pinnedFirst,
            pinnedLast = pinnedLast,
            draft = drafts.value[conv.id],
            swipeOpen = openedSwipe.value == conv.id,
            onSwipeOpenChange = { opened ->
                openedSwipe.value = if (opened) conv.id else openedSwipe.value.takeIf { it != conv.id }
            },
            onOpen = { onOpen(conv) },
            onMenu = { menuFor.value = conv.id },
            onShareInvite = {
                scope.launch {
                    // The block yields null when asObj returns null. Either a null or a blank url
                    // leads to the failure toast, and any thrown error shows its userMessage
                    // instead.
                    runCatching {
                        val data = graph.api.post("/invites/group/${conv.id}")
                        asObj(data)?.let { s(it, "url") }
                    }.onSuccess { url ->
                        if (!url.isNullOrBlank()) {
                            copyText(context, url)
                            toast(context, "邀请链接已复制")
                        } else {
                            toast(context, "邀请链接生成失败")
                        }
                    }.onFailure { toast(context, it.userMessage()) }
                }
            },
            onRemoveFromList = {
                scope.launch {
                    runCatching {
                        // Group conversations leave membership through DELETE, temporary ones are
                        // closed, and all others are cleared.
                        if (conv.type == "group") {
                            graph.api.delete("/conversations/${conv.id}/members/me")
                        } else if (conv.isTemporary) {
                            graph.api.post("/conversations/${conv.id}/temporary/close")
                        } else {
                            graph.api.post("/conversations/${conv.id}/clear")
                        }
                    }.onSuccess {
                        // The hide, draft reset and refresh run only after the request succeeds.
                        // Groups are not added to HiddenConversations, presumably because leaving
                        // already drops them from the list.
                        if (conv.type != "group") {
                            HiddenConversations.hide(conv.id, conv.updatedAt)
                        }
                        Drafts.set(conv.id, "")
                        graph.conversations.refresh()
                    }.onFailure { toast(context, it.userMessage()) }
                }
            },
            onConfirmDelete = { deleting.value = conv.id },
        )
    }
}
