/*
 * Tracks the ids of notifications that can still be acted on, so that the badge count is the size
 * of that set. apply replaces the whole set from a notification list.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.core.AppGraph

/** 待处理的好友与入群申请（通知里还能操作的那些），供角标读取。 */
object PendingRequests {
    /**
     * Every change assigns a new set instead of mutating it, so the Compose state registers the
     * change and readers recompose.
     */
    var ids by mutableStateOf<Set<String>>(emptySet())
        private set

    val count: Int get() = ids.size

    fun apply(list: NotificationList) {
        ids = list.items.filter { actionable(it) }.map { it.id }.toSet()
    }

    fun remove(id: String) {
        ids = ids - id
    }

    suspend fun refresh(graph: AppGraph) = NotificationStore.refresh(graph)

    fun clear() {
        ids = emptySet()
    }
}
