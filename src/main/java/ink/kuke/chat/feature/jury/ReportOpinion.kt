/*
 * Reports another user's opinion; the success thanks and any failure message both go into error,
 * and only success reloads the list.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage

/**
 * 举报一条他人的"理由"。
 *
 * 成功后在 error 里塞一段提示，并 reload 一次列表。失败同样走 error 槽。
 */
suspend fun reportOpinion(
    ctx: JuryCtx,
    target: Opinion,
    reason: String,
    error: MutableState<String>,
    reload: MutableIntState,
) {
    runCatching {
        // The extra detail text is sent only when reason is exactly the literal "其他"; any other
        // reason sends null.
        ctx.api.reportOpinion(
            target.id,
            reason,
            if (reason == "其他") "其他原因（来自手机端举报）" else null,
        )
    }
        .onSuccess {
            error.value = "已举报，感谢你维护讨论环境"
            reload.intValue += 1
        }
        .onFailure { error.value = userMessage(it) }
}
