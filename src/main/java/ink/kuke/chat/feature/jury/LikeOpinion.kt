package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState

/**
 * 给某条理由投/取消赞成票。
 *
 * @param opinion 当前行的 Opinion（needs its id + current liked state）
 * @param reload 触发父级 refetch 的计数器
 *
 * 等价 toggle：把当前 `liked` 取反后传给服务端。
 */
suspend fun likeOpinion(
    ctx: JuryCtx,
    opinion: Opinion,
    reload: MutableIntState,
) {
    runCatching {
        // Sends the inverse of this snapshot, so taps made before the reload repeat the same
        // value.
        ctx.api.likeOpinion(opinion.id, !opinion.liked)
    }.onSuccess { reload.intValue += 1 }
    // 失败时不提示
}
