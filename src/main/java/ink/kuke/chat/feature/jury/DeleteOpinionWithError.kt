/*
 * Deletes the opinion; on success it bumps reload then calls onChanged, and on failure it writes
 * userMessage(it) into error and leaves reload untouched.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage

/**
 * 删除我自己的观点——带错误提示。成功 → reload + onChanged，
 * 失败 → 错误消息写入 error。
 */
suspend fun deleteOpinionWithError(
    ctx: JuryCtx,
    opinion: Opinion,
    onChanged: () -> Unit,
    reload: MutableIntState,
    error: MutableState<String>,
) {
    runCatching { ctx.api.deleteOpinion(opinion.id) }
        .onSuccess {
            // Only the change in value matters to observers, since nothing here reads the number
            // itself.
            reload.intValue += 1
            onChanged()
        }
        .onFailure { error.value = userMessage(it) }
}
