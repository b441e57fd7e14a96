/*
 * Deletes the opinion through the API; only on success does it bump the reload counter and then
 * call onChanged, while any thrown exception is caught by runCatching.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState

/**
 * 删除我自己的观点。
 *
 * 成功后：reload 计数加一让列表重新拉取，并回调 onChanged。
 */
suspend fun deleteOpinion(
    ctx: JuryCtx,
    opinion: Opinion,
    onChanged: () -> Unit,
    reload: MutableIntState,
) {
    runCatching { ctx.api.deleteOpinion(opinion.id) }
        .onSuccess {
            reload.intValue += 1
            onChanged()
        }
    // 失败时不提示
}
