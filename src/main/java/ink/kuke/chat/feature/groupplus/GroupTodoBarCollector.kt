package ink.kuke.chat.feature.groupplus

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 实时订阅收集器。仅处理 `group.todo.updated`：
 * - 会话ID指向本会话 → 用 [GroupTodo.parse] 解析，失败按清除待办处理；
 * - 不是本会话的事件忽略。
 */
internal class GroupTodoBarCollector(
    private val conversationId: Long,
    private val todo: MutableState<GroupTodo?>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        if (value.type != "group.todo.updated") return
        // Events without a numeric conversation_id are dropped, not applied.
        val ev = (value.data["conversation_id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return
        if (ev != conversationId) return
        todo.value = GroupTodo.parse(value.data["todo"] as? JsonObject)
    }
}
