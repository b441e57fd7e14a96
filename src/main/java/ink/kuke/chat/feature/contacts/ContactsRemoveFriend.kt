/*
 * Deletes a friend through the social API; on success it shows a confirmation toast, reloads the
 * contacts state and caches, and refreshes intimacy data, while any failure is shown as a toast.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.user.IntimacyCache

suspend fun removeFriend(
    api: SocialApi,
    user: User,
    toast: ToastState,
    graph: AppGraph,
    friends: MutableState<Load<List<Friendship>>>,
    friendsCache: CacheSlot<List<Friendship>>,
    pendingCache: CacheSlot<Int>
) {
    runCatching { api.deleteFriend(user.id) }.onSuccess {
        toast.show("已删除好友")
        // Reloading only after the delete succeeds lets the friends list drop the removed user.
        loadContacts(graph, friends, api, friendsCache, pendingCache, true)
        IntimacyCache.refresh(graph)
    }.onFailure { toast.show(userMessage(it)) }
}
