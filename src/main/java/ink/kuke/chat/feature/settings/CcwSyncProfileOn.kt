package ink.kuke.chat.feature.settings

import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 刷新 CCW 绑定同步并覆盖资料（sync_profile=true）；成功后提示并回调 [onChanged]。
 */
internal suspend fun ccwSyncProfileOn(
    graph: AppGraph,
    toast: ToastState,
    scope: CoroutineScope,
    onChanged: () -> Unit,
) {
    // If the request throws, the "已覆盖" toast and onChanged never run, and the error propagates.
    graph.api.post("/ccw/me/sync", buildJsonObject { put("sync_profile", true) })
    toast.show("已覆盖", scope)
    onChanged()
}
