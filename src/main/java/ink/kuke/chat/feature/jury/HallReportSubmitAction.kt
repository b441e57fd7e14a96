/*
 * Sends a report on one target with the picked reason and the trimmed details. On success it calls
 * onDone with a fixed confirmation text; on failure it sets the error message.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage

/** 提交举报：成功后回调提示，失败显示错误，最后结束发送状态。 */
private class HallReportSubmitAction(
    private val ctx: JuryCtx,
    private val targetType: String,
    private val targetId: Long,
    private val picked: String,
    private val detailsState: MutableState<String>,
    private val onDone: (String) -> Unit,
    private val errorState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = runCatching {
            ctx.api.hallReport(targetType, targetId, picked, detailsState.value.trim())
        }
        result.onSuccess { onDone("已举报，管理员会尽快处理") }
        result.onFailure { e -> errorState.value = e.userMessage() }
        // The flag is reset after either outcome, so the form can be sent again.
        sendingState.value = false
    }
}
