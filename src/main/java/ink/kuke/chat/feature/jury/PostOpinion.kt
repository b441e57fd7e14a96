/*
 * Posts the trimmed draft, as a reply when replyTo is set, with haptic feedback either way;
 * success clears draft and replyTo and reloads, while failure keeps them and fills error.
 */
package ink.kuke.chat.feature.jury

import android.view.View

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

/**
 * 发表一条"理由"——可选 replyTo 表示这是个回复。
 *
 * 成功后 reset draft 并清空 replyTo，reload 列表。
 * 失败保留 draft（用户可改后再发），并把错误消息写入 `error`。
 * 无论成败最后都把 sending 置回 false。
 */
suspend fun postOpinion(
    ctx: JuryCtx,
    caseId: Long,
    draft: MutableState<String>,
    replyTo: MutableState<Opinion?>,
    view: View,
    onChanged: () -> Unit,
    reload: MutableIntState,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    runCatching {
        // A null replyTo gives a null id, which posts a top-level opinion.
        ctx.api.postOpinion(
            caseId,
            draft.value.trim(),
            replyTo.value?.id,
        )
    }
        .onSuccess {
            Haptics.confirm(view)
            draft.value = ""
            replyTo.value = null
            reload.intValue += 1
            onChanged()
        }
        .onFailure {
            Haptics.reject(view)
            error.value = userMessage(it)
        }
    // This runs after both branches because runCatching has absorbed any exception, so sending is
    // reset whatever the outcome.
    sending.value = false
}
