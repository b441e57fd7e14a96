/*
 * Fetches a conversation's members as CachedMember entries of id, role and name, and keeps them in
 * a cache slot for each conversation.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.builtins.ListSerializer

/**
 * 成员目录：拉取会话成员并按会话缓存。
 */
internal object MemberDirectory {

    private val serializer = ListSerializer(CachedMember.serializer())

    private fun slot(graph: AppGraph, conversationId: Long) =
        graph.screenCache.slot("chat.members.$conversationId", serializer)

    fun cached(graph: AppGraph, conversationId: Long): List<CachedMember>? =
        slot(graph, conversationId).get()

    suspend fun refresh(graph: AppGraph, conversationId: Long): List<CachedMember> {
        val members = parseMemberPage(
            graph.api.get("/conversations/$conversationId/members"),
        ).items.map { CachedMember(it.userId, it.role, it.name) }
        slot(graph, conversationId).put(members)
        return members
    }
}
