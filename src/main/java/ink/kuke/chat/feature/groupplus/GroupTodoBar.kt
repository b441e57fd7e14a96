package ink.kuke.chat.feature.groupplus

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast

/**
 * 清除待办。成功后清空本地展示；
 * `todo_not_found` 视作已清除。
 * 结束时把 mutating 复位为 false。
 */
internal suspend fun clearGroupTodo(
    api: GroupPlusApi,
    conversationId: Long,
    todo: MutableState<GroupTodo?>,
    ctx: Context,
    mutating: MutableState<Boolean>,
) {
    try {
        api.clearTodo(conversationId)
        todo.value = null
    } catch (e: Throwable) {
        if (e is ApiException && e.code == "todo_not_found") {
            // 视为清除成功，本地置 null。
            todo.value = null
        } else {
            ctx.toast(e.userMessage())
        }
    }
    // Reached after success and after every caught failure, so mutating resets either way.
    mutating.value = false
}
