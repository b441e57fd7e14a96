/*
 * Renders one row of the chat list. ChatEntryRow turns the changing repeat and flash pairs into
 * State holders, builds a ChatItemContent and invokes it once with its own index. ChatItemContent
 * reads the entry at that index and checks its older neighbour to decide whether to show a time
 * divider. It also shows the new-messages divider where the controller says. It then passes the
 * message to MessageRow with per-message flags, found by matching ids against the shared repeat,
 * flash, poke and selection state, and may add a game-source note below.
 */
package ink.kuke.chat.feature.chat

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.User

/**
 * ChatEntryRow passes the same list as both items and reversed, so the row reads itself at i and
 * its older neighbour at i + 1.
 */
private class ChatItemContent(
    private val items: List<ChatEntry>,
    private val reversed: List<ChatEntry>,
    private val controller: ChatController,
    private val isMine: (Message) -> Boolean,
    private val isGroup: Boolean,
    private val isSelf: Boolean,
    private val pendingCallbacks: MessageCallbacks,
    private val callbacks: MessageCallbacks,
    private val selecting: Boolean,
    private val poked: ChatController.PokeEvent?,
    private val me: User?,
    private val groupIdentity: GroupIdentity,
    private val deviceLabel: String,
    private val repeat: State<Pair<Long, RepeatContent>?>,
    private val flash: State<Pair<Long, Int>?>,
    private val view: View,
    private val afterSend: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        val message = entry.message
        val pending = entry.pending
        val prev = reversed.getOrNull(i + 1)?.message
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // If gapMinutes gives 7 against the older neighbour, the divider shows; if it gives 3,
            // it does not. The oldest entry has no neighbour and always gets one.
            if (prev == null || gapMinutes(prev, message) >= 5) TimeDivider(message.createdAt)
            if (message.id == controller.newDividerId.value) NewMessagesDivider()
            // Only the message whose id matches the repeat pair gets its RepeatContent; all others
            // get null and no banner.
            val repeatContent = repeat.value?.takeIf { p -> p.first == message.id }?.second
            // Pending entries use pendingCallbacks and cannot be selected. Since && binds before
            // ||, self is true in any group, or in a self chat for messages not judged mine. Poke
            // and flash triggers are 0 unless the event matches this sender or this message id.
            MessageRow(
                m = message, mine = isMine(message), showSenderName = isGroup,
                self = isGroup || isSelf && !isMine(message),
                callbacks = if (pending != null) pendingCallbacks else callbacks,
                selecting = selecting && pending == null,
                selected = message.id in controller.selected,
                pokeTrigger = poked?.takeIf { e -> message.senderId == e.userId }?.token ?: 0,
                flashTrigger = flash.value?.takeIf { p -> p.first == message.id }?.second ?: 0,
                repeat = repeatContent?.let { rc -> @Composable { RepeatBanner(view, controller, rc, afterSend) } },
                me = me, identity = groupIdentity, pending = pending,
                onRetryPending = remember(pending, controller) { PendingRetryAction(pending, controller) },
                onCancelPending = remember(pending, controller) { PendingCancelAction(pending, controller) },
                deviceLabel = deviceLabel,
            )

            // The note aligns to the end only when the sender is the current user; when me is null
            // it stays at the start.
            if (isGameMessage(message)) GameSourceNote(alignEnd = message.senderId == me?.id)
        }
    }
}

/**
 * 聊天列表的一项（[entries] 从新到旧排，[index] 是它的位置）：时间线、新消息分隔线、消息行和游戏来源注。
 */
@Composable
internal fun LazyItemScope.ChatEntryRow(
    index: Int,
    entry: ChatEntry,
    entries: List<ChatEntry>,
    controller: ChatController,
    isMine: (Message) -> Boolean,
    isGroup: Boolean,
    isSelf: Boolean,
    pendingCallbacks: MessageCallbacks,
    callbacks: MessageCallbacks,
    selecting: Boolean,
    poked: ChatController.PokeEvent?,
    me: User?,
    groupIdentity: GroupIdentity,
    deviceLabel: String,
    repeat: Pair<Long, RepeatContent>?,
    flash: Pair<Long, Int>?,
    view: View,
    afterSend: () -> Unit,
) {
    // These State holders keep the latest repeat and flash pairs, which ChatItemContent reads
    // through value while it composes.
    val repeatState = rememberUpdatedState(repeat)
    val flashState = rememberUpdatedState(flash)
    // entries is newest first, so the older neighbour of index i sits at i + 1 in the same list.
    ChatItemContent(
        entries, entries, controller, isMine, isGroup, isSelf, pendingCallbacks, callbacks, selecting, poked, me,
        groupIdentity, deviceLabel, repeatState, flashState, view, afterSend,
    )(this, index)
}
