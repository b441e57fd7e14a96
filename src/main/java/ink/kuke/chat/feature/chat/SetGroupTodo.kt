/*
 * Sets a message as the group to-do through GroupPlusApi. Success shows a toast saying all members
 * were reminded; failure puts the error's user message into controller.error.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.groupplus.GroupPlusApi

/** 设群待办，并提醒群全体成员。 */
suspend fun setGroupTodo(graph: AppGraph, cid: Long, m: Message, ctx: Context, controller: ChatController) {
    runCatching { GroupPlusApi(graph).setTodo(cid, m.id) }
        .onSuccess { toast(ctx, "已设为群待办，已提醒全体成员") }
        .onFailure { controller.error.value = it.userMessage() }
}
