package ink.kuke.chat.feature.groupannouncement

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun confirmAnnouncement(
    api: GroupAnnouncementApi,
    conversationId: Long,
    current: GroupAnnouncement,
    handled: MutableSet<Long>,
    queue: SnapshotStateList<GroupAnnouncement>,
    context: Context,
    scope: CoroutineScope,
) {
    // Success goes to done; any thrown error is shown as a toast and then handed to close, so it
    // never reaches the caller.
    runCatching { api.confirm(conversationId, current.id) }
        .onSuccess { done(handled, queue, current) }
        .onFailure { error ->
            context.toast(error.userMessage())
            close(scope, handled, queue, api, conversationId, current)
        }
}

/** A confirmed popup is handled: it is not queued again and leaves the queue. */
private fun done(handled: MutableSet<Long>, queue: SnapshotStateList<GroupAnnouncement>, current: GroupAnnouncement) {
    handled.add(current.id)
    queue.removeAll { it.id == current.id }
}

/** A closed popup is handled like a confirmed one, and reported as seen in the background. */
private fun close(
    scope: CoroutineScope,
    handled: MutableSet<Long>,
    queue: SnapshotStateList<GroupAnnouncement>,
    api: GroupAnnouncementApi,
    conversationId: Long,
    current: GroupAnnouncement,
) {
    done(handled, queue, current)
    scope.launch { runCatching { api.seen(conversationId, current.id) } }
}
