/*
 * Holds the notification list, load error and per-row action state as Compose state in one
 * process-wide object, so UI reading these properties recomposes when they change. Each refresh
 * first runs bind to check the logged-in user, then reloads under a mutex and passes successful
 * results to PendingRequests. Accept, reject and ignore actions mark the row busy while the
 * SocialApi call runs. On success they record an outcome label or hide the row, and remove it from
 * PendingRequests.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.session.Session
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Process-level notification cache. */
internal object NotificationStore {
    var list by mutableStateOf<NotificationList?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Keyed by notification id, this holds the label shown after a successful accept or reject.
     */
    val outcomes = mutableStateMapOf<String, String>()
    /**
     * Keyed by notification id, an entry exists only while a decide or ignore call for that row is
     * in flight.
     */
    val busy = mutableStateMapOf<String, Boolean>()

    private val mutex = Mutex()
    /**
     * This is the user id the cached state belongs to. It is null when no Session is active, so
     * logging out also clears the cache.
     */
    private var ownerId: Long? = null

    /** Drop every cached trace when the logged-in account changes, so a new user
     * never sees or acts on the previous account's rows.
     */
    private fun bind(graph: AppGraph) {
        val uid = (graph.session.session.value as? Session)?.user?.id
        if (uid != ownerId) {
            ownerId = uid
            list = null
            error = null
            outcomes.clear()
            busy.clear()
        }
    }

    suspend fun refresh(graph: AppGraph) {
        bind(graph)
        mutex.withLock {
            // This fetches up to 100 notifications. The mutex serializes overlapping refreshes.
            val result = runCatching { SocialApi(graph.api).notifications(100) }
            result.onSuccess {
                list = it
                error = null
                PendingRequests.apply(it)
            }
            // A failure while a list is cached keeps the old list and sets no error, so the screen
            // stays populated.
            result.onFailure { if (list == null) error = it.userMessage() }
        }
    }

    suspend fun decide(graph: AppGraph, n: UnifiedNotification, accept: Boolean): Result<Unit> {
        val api = SocialApi(graph.api)
        busy[n.id] = true
        val out = runCatching {
            // Friend requests are checked before group join requests. A notification with neither
            // id throws inside runCatching and comes back as a failed Result.
            when {
                n.friendRequestId != null ->
                    if (accept) api.acceptFriendRequest(n.friendRequestId)
                    else api.rejectFriendRequest(n.friendRequestId)
                n.groupJoinRequestId != null ->
                    if (accept) api.acceptJoinRequest(n.groupJoinRequestId)
                    else api.rejectJoinRequest(n.groupJoinRequestId)
                else -> throw IllegalStateException("这条通知已经处理过了")
            }
        }
        // This runs on failure as well, because runCatching captures the exception.
        busy.remove(n.id)
        if (out.isSuccess) {
            // Accepting a friend request and accepting a join request get different labels, while
            // every reject shares one label.
            outcomes[n.id] = when {
                accept && n.friendRequestId != null -> "已接受"
                accept -> "已通过"
                else -> "已拒绝"
            }
            PendingRequests.remove(n.id)
        }
        return out
    }

    /** Ignore a friend request and hide it from the list; other notifications cannot be ignored. */
    suspend fun ignore(graph: AppGraph, n: UnifiedNotification): Result<Unit> {
        val friendRequestId = n.friendRequestId
            ?: return Result.failure(IllegalStateException("只有好友申请可以忽略"))
        busy[n.id] = true
        val out = runCatching { SocialApi(graph.api).ignoreFriendRequest(friendRequestId) }
        busy.remove(n.id)
        if (out.isSuccess) hide(setOf(n.id))
        return out
    }

    /** Ignore every pending friend request server-side and hide the listed ones; returns how many were hidden. */
    suspend fun ignoreAll(graph: AppGraph): Result<Int> {
        // Only actionable friend-request rows are collected. They are hidden only after the server
        // call succeeds, and the returned count is this set's size.
        val ids = list?.items.orEmpty()
            .filter { actionable(it) && it.friendRequestId != null }
            .map { it.id }
            .toSet()
        return runCatching { SocialApi(graph.api).ignoreAllFriendRequests() }.fold(
            onSuccess = { hide(ids); Result.success(ids.size) },
            onFailure = { Result.failure(it) },
        )
    }

    private fun hide(ids: Set<String>) {
        // With no cached list, the method returns early and PendingRequests is left untouched too.
        val current = list ?: return
        val items = current.items.filterNot { it.id in ids }
        list = current.copy(items = items)
        ids.forEach { PendingRequests.remove(it) }
    }

    fun markPostsRead() {
        val current = list ?: return
        // Only unread rows in the post category are cleared. unreadCount is recounted from the new
        // items, so unread rows in other categories still count.
        val items = current.items.map { if (it.category == "post" && it.unread) it.copy(unread = false) else it }
        list = current.copy(items = items, unreadCount = items.count(UnifiedNotification::unread))
    }
}
