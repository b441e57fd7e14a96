package ink.kuke.chat.feature.settings

import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope

/** 解除 CCW 绑定：DELETE /ccw/me，提示后回调 onChanged。 */
internal suspend fun ccwUnbind(
    graph: AppGraph,
    toast: ToastState,
    scope: CoroutineScope,
    onChanged: () -> Unit,
) {
    // On failure this throws, skipping the toast and onChanged.
    graph.api.delete("/ccw/me")
    toast.show("已解绑", scope)
    onChanged()
}
