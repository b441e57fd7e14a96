package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

/** 勋章开关的提交与回填：成功则刷新，失败则还原开关并给出原因。 */
suspend fun badgeSettingUpdate(
    ctx: JuryCtx,
    next: Boolean,
    view: View,
    visible: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<Boolean>,
) {
    runCatching { ctx.api.setBadge(next) }
        .onSuccess {
            Haptics.confirm(view)
            ctx.refresh()
        }
        .onFailure { err ->
            visible.value = !next
            error.value =
                if (err.apiCode() == "not_juror") "这一项只有当过风纪委员的人才能设置。"
                else err.userMessage()
        }
    // Cleared after both success and failure, so the switch never stays pending.
    pending.value = false
}
