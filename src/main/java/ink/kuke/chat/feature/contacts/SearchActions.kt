package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Searches users for the query's trimmed text into [result]; a blank query does nothing. */
internal fun search(
    scope: CoroutineScope,
    query: MutableState<String>,
    result: MutableState<Load<List<User>>>,
    social: SocialApi,
) {
    val keyword = query.value.trim()
    if (keyword.isEmpty()) return
    result.value = Load.Loading
    scope.launch {
        runCatching { social.searchUsers(keyword) }
            .onSuccess { result.value = Load.Ready(it) }
            .onFailure { result.value = Load.Failed(userMessage(it)) }
    }
}

/** Sends a friend request from a search row; one request at a time across all rows. */
internal fun sendFriend(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    social: SocialApi,
    friendResult: SnapshotStateMap<Long, String>,
    pendingFriendIds: MutableState<Set<Long>>,
    user: User,
) {
    if (working.value) return
    working.value = true
    scope.launch {
        runCatching { social.sendFriendRequest(user.id) }
            .onSuccess {
                friendResult[user.id] = "好友申请已发送"
                pendingFriendIds.value = pendingFriendIds.value + user.id
            }
            .onFailure { friendResult[user.id] = userMessage(it) }
        working.value = false
    }
}

/** Joins [group] directly, or asks to join when it needs approval (with [answer] to its question). */
internal fun join(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    social: SocialApi,
    groupResult: SnapshotStateMap<Long, String>,
    graph: AppGraph,
    pendingGroupIds: MutableState<Set<Long>>,
    group: GroupInfo,
    answer: String? = null,
) {
    if (working.value) return
    working.value = true
    scope.launch {
        runCatching {
            if (group.needsApproval) social.requestJoinGroup(group.id, answer = answer) else social.joinGroup(group.id)
        }.onSuccess {
            if (group.needsApproval) {
                groupResult[group.id] = "已提交加群申请"
                pendingGroupIds.value = pendingGroupIds.value + group.id
            } else {
                groupResult[group.id] = "已加入群聊"
                // The joined group shows up once the conversation list has it.
                graph.conversations.refreshSoon(0)
            }
        }.onFailure {
            groupResult[group.id] = if (it is ApiException) it.message else "加群失败，请稍后重试"
        }
        working.value = false
    }
}
