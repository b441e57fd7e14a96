/*
 * SocialApi wraps an Api client to call the server's social endpoints: friends and friend
 * requests, notifications, temporary blocks, group join requests, user and group search, and
 * opening direct or group conversations. Read methods send GET requests and hand the response to
 * asList, decode or listOfUsers together with a serializer. Write methods send POST or DELETE
 * requests and ignore the response, except the two that return a new conversation id. Query text
 * passes through enc before it enters a URL, and optional text fields are trimmed and left out of
 * the body when blank. The class keeps no state besides the api reference.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.Api
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.URLEncoder

/**
 * 最小社交定位：好友、好友申请、按 ID 搜索、私聊打开、群搜索/创建。
 */
class SocialApi(private val api: Api) {
    // ===== 好友 =====

    suspend fun friends(): List<Friendship> =
        asList(api.get("/friends"), Friendship.serializer())

    suspend fun incomingFriendRequests(): List<FriendRequest> =
        asList(api.get("/friends/requests/incoming"), FriendRequest.serializer())

    suspend fun outgoingFriendRequests(): List<FriendRequest> =
        asList(api.get("/friends/requests/outgoing"), FriendRequest.serializer())

    suspend fun sendFriendRequest(userId: Long, message: String? = null) {
        // receiver_id is always sent, and message is omitted when it is null, empty or
        // whitespace-only; otherwise it is trimmed, so "  hi " is sent as "hi".
        api.post("/friends/requests", buildJsonObject {
            put("receiver_id", userId)
            if (!message.isNullOrBlank()) put("message", message.trim())
        })
    }

    suspend fun acceptFriendRequest(id: Long) {
        // Accept, reject and ignore only put the id into the request path and pass no body.
        api.post("/friends/requests/$id/accept")
    }

    suspend fun rejectFriendRequest(id: Long) {
        api.post("/friends/requests/$id/reject")
    }

    suspend fun ignoreFriendRequest(id: Long) {
        api.post("/friends/requests/$id/ignore")
    }

    /** 一键忽略全部收到的待处理请求。 */
    suspend fun ignoreAllFriendRequests() {
        api.post("/friends/requests/ignore-all")
    }

    /** 标记通知已读。 */
    suspend fun markNotificationsSeen() {
        api.post("/notifications/seen")
    }

    suspend fun deleteFriend(userId: Long) {
        // This call puts the user id in the path, while the request actions take the request's own
        // id.
        api.delete("/friends/$userId")
    }

    /** 临时拉黑记录列表。 */
    suspend fun tempBlocks(): List<TempBlock> =
        asList(api.get("/friends/temporary-blocks"), TempBlock.serializer())

    /** 解除一条临时拉黑。 */
    suspend fun deleteTempBlock(id: Long) {
        api.delete("/friends/temporary-blocks/$id")
    }

    /** 通知列表。 */
    suspend fun notifications(limit: Int = 100): NotificationList =
        decode(api.get("/notifications?limit=$limit"), NotificationList.serializer())

    /** 接受入群申请。 */
    suspend fun acceptJoinRequest(id: Long) {
        // Unlike the friend request actions, these join-request posts send an explicit empty JSON
        // object as the body.
        api.post("/conversations/join-requests/$id/accept", kotlinx.serialization.json.JsonObject(emptyMap()))
    }

    /** 拒绝入群申请。 */
    suspend fun rejectJoinRequest(id: Long) {
        api.post("/conversations/join-requests/$id/reject", kotlinx.serialization.json.JsonObject(emptyMap()))
    }

    suspend fun outgoingJoinRequests(): List<GroupJoinRequest> =
        asList(api.get("/conversations/join-requests/outgoing"), GroupJoinRequest.serializer())

    /** 直接加入小组。 */
    suspend fun joinGroup(id: Long) {
        api.post("/conversations/$id/join")
    }

    /** 申请加入小组，可附带留言与回答。 */
    suspend fun requestJoinGroup(id: Long, message: String? = null, answer: String? = null) {
        api.post("/conversations/$id/join-requests", buildJsonObject {
            // Both fields are optional, so when both are blank the body is an empty object.
            if (!message.isNullOrBlank()) put("message", message.trim())
            if (!answer.isNullOrBlank()) put("answer", answer.trim())
        })
    }

    // ===== 用户 =====

    suspend fun searchUsers(query: String): List<User> =
        listOfUsers(api.get("/users/search?q=${enc(query)}"))

    suspend fun recommendedUsers(): List<User> =
        listOfUsers(api.get("/users/recommended"))

    // ===== 群聊 =====

    suspend fun searchGroups(query: String): List<GroupInfo> =
        asList(api.get("/conversations/groups/search?q=${enc(query)}"), GroupInfo.serializer())

    suspend fun recommendedGroups(): List<GroupInfo> =
        asList(api.get("/conversations/groups/recommended"), GroupInfo.serializer())

    /** 当前在线用户。 */
    suspend fun onlineUsers(): OnlineUsers =
        decode(api.get("/users/online"), OnlineUsers.serializer())

    /** 在单个会话内搜索全部消息。 */
    suspend fun searchConversation(conversationId: Long, query: String, limit: Int = 20): List<SearchHit> {
        // Only the query text is encoded; category is fixed to all, and limit is an Int that needs
        // no encoding.
        val url = "/conversations/$conversationId/messages/search?q=${enc(query)}&category=all&limit=$limit"
        // Only the items of the decoded page are returned, and its other fields are dropped.
        return decode(api.get(url), SearchPage.serializer()).items
    }

    // ===== 直聊 =====

    /** 按用户 ID 打开（或创建）私聊，返回会话 id。 */
    suspend fun openDirect(userId: Long): Long {
        val json = api.post("/conversations/direct", buildJsonObject { put("user_id", userId) })
        // The response must be a JSON object with a numeric id; a non-object, a missing id or a
        // non-numeric id makes error throw IllegalStateException.
        return (json as? JsonObject)?.get("id")?.jsonPrimitive?.longOrNull
            ?: error("会话创建失败")
    }

    /** 创建群聊，返回会话 id。 */
    suspend fun createGroup(title: String, memberIds: List<Long>): Long {
        val body = buildJsonObject {
            put("title", title.trim())
            // memberIds are sent in the given order with any duplicates, and the trimmed title is
            // not checked for being blank.
            put("member_ids", JsonArray(memberIds.map { JsonPrimitive(it) }))
        }
        val json = api.post("/conversations/groups", body)
        return (json as? JsonObject)?.get("id")?.jsonPrimitive?.longOrNull
            ?: error("群聊创建失败")
    }

    /**
     * Trims, then form-encodes as UTF-8, so inner spaces become "+"; " a b " becomes "a+b".
     */
    private fun enc(value: String): String = URLEncoder.encode(value.trim(), "UTF-8")
}
