/*
 * Draws a floating round capsule over the message list that takes the chat back to its newest
 * message when tapped. ChatScreenCapsule holds the scope, controller, list state and the shared
 * jumpJob slot, and its invoke wraps ChatScreenCapsuleContent in InkCapsule, with the click routed
 * to goLatest. goLatest keeps its running job in jumpJob so that the next jump can cancel it
 * before it starts.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ChatScreenCapsule(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val listState: LazyListState,
    private val jumpJob: MutableState<Job?>,
    private val colors: KcColors,
    private val type: KcType
) {
    /**
     * This is an extension on AnimatedVisibilityScope, so it can only be called inside an
     * AnimatedVisibility content block; the code here does not otherwise use the receiver.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // 点击胶囊跳到最新消息
        InkCapsule(
            onClick = { scope.goLatest(jumpJob, controller, listState) },
            leading = {
                ChatScreenCapsuleContent(
                    colors = colors,
                    controller = controller,
                    type = type
                )
            }
        )
    }
}

/** 回到最新：先取消还在进行的定位；停在历史窗口里时先把最新一页接回来，再滚到底。 */
internal fun CoroutineScope.goLatest(jumpJob: MutableState<Job?>, controller: ChatController, listState: LazyListState) {
    // Cancelling the previous jump first stops two jumps from fighting over the scroll position;
    // when the slot is null there is nothing to cancel.
    jumpJob.value?.cancel()
    // Storing the new job in the shared slot lets the next tap cancel this one.
    jumpJob.value = launch {
        // In a history window, jumpToLatest is awaited before scrolling, so the scroll runs on the
        // list it produces; otherwise the scroll starts at once.
        if (controller.inContext) controller.jumpToLatest()
        // Index 0 is the position this code treats as the newest message.
        listState.animateScrollToItem(0)
    }
}

/** 浮在列表上的圆角胶囊按钮。 */
@Composable
internal fun InkCapsule(onClick: () -> Unit, leading: @Composable () -> Unit) {
    Box(
        Modifier.shadow(3.dp, CircleShape).clip(CircleShape).background(KcTheme.colors.panel)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { leading() }
}

/** 胶囊里的字：有没看到的新消息时写「有新消息」，否则「回到最新」。 */
@Composable
internal fun ChatScreenCapsuleContent(colors: KcColors, controller: ChatController, type: KcType) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        KcIcon(KcIcons.chevronDown, colors.accent, size = 16.dp)
        Text(
            if (controller.inContext) "回到最新" else "有新消息",
            color = colors.accent, style = type.caption, modifier = Modifier.padding(start = 4.dp),
        )
    }
}
