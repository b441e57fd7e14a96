package ink.kuke.chat.feature.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds what one capsule click needs; scope, controller, listState and the shared jumpJob state
 * are passed unchanged to goLatest.
 */
class ChatScreenCapsule(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val listState: LazyListState,
    private val jumpJob: MutableState<Job?>,
    private val colors: KcColors,
    private val type: KcType
) {
    /**
     * This is an extension on AnimatedVisibilityScope, so it can only be invoked inside
     * AnimatedVisibility content.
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
