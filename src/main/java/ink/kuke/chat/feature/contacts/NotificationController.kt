/*
 * Turns taps on notifications into background work launched in the given coroutine scope, then
 * reports each outcome through haptics on the view or a message on the toast state. Accept, reject
 * and ignore go through NotificationStore, while read-all posts to the API itself before updating
 * the store.
 */
package ink.kuke.chat.feature.contacts

import android.view.View
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NotificationController(
    private val graph: AppGraph,
    private val scope: CoroutineScope,
    private val view: View,
    private val toast: ToastState,
) {
    fun decide(n: UnifiedNotification, accept: Boolean) {
        // A request for this notification is already in flight
        if (NotificationStore.busy[n.id] == true) return
        scope.launch {
            NotificationStore.decide(graph, n, accept)
                .onSuccess {
                    Haptics.confirm(view)
                    // Only accepting a notification that carries a friend request id refreshes
                    // conversations.
                    if (accept && n.friendRequestId != null) graph.conversations.refreshSoon()
                }
                .onFailure {
                    Haptics.reject(view)
                    toast.show(userMessage(it))
                }
        }
    }

    fun ignore(n: UnifiedNotification) {
        if (NotificationStore.busy[n.id] == true) return
        scope.launch {
            NotificationStore.ignore(graph, n)
                .onSuccess { toast.show("已忽略，对方不会收到通知") }
                .onFailure {
                    // A 404 is read as the server lacking the ignore endpoint; other errors use
                    // userMessage.
                    toast.show(if (it is ApiException && it.status == 404) "服务器暂未支持忽略，请先更新服务端" else userMessage(it))
                }
        }
    }

    fun ignoreAll() {
        scope.launch {
            // On success, the value is a count, and a count of zero shows the nothing-pending
            // message instead.
            NotificationStore.ignoreAll(graph)
                .onSuccess { count ->
                    toast.show(if (count > 0) "已忽略 $count 条好友申请" else "没有待处理的好友申请")
                }
                .onFailure {
                    toast.show(if (it is ApiException && it.status == 404) "服务器暂未支持忽略，请先更新服务端" else userMessage(it))
                }
        }
    }

    fun readAll() {
        scope.launch {
            runCatching { graph.api.post("/posts/notifications/read") }
                .onSuccess {
                    // Local read state changes only after the post succeeds, and a failure leaves
                    // the store untouched.
                    NotificationStore.markPostsRead()
                    toast.show("已全部标为已读")
                    NotificationStore.refresh(graph)
                }
                .onFailure { toast.show(userMessage(it)) }
        }
    }
}
