package ink.kuke.chat.feature.groupannouncement

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Process-wide shared state for group announcements: the last known rows,
 * deleted ids, change and popup notifications, and the realtime listener
 * that feeds them.
 */
object AnnouncementHub {

    @Volatile private var startedFor: AppGraph? = null

    /** Last known row per announcement id. */
    private val cache = ConcurrentHashMap<Long, GroupAnnouncement>()

    private val _deleted = MutableStateFlow<Set<Long>>(emptySet())
    val deletedIds: StateFlow<Set<Long>> = _deleted.asStateFlow()

    /** `(conversationId, announcementId)` of a change; an `announcementId` of 0 marks the whole group. */
    private val _changes = MutableSharedFlow<Pair<Long, Long>>(extraBufferCapacity = 32)
    val changes: SharedFlow<Pair<Long, Long>> = _changes.asSharedFlow()

    /** Conversation ids whose popup announcement was created or updated. */
    private val _popupHints = MutableSharedFlow<Long>(extraBufferCapacity = 8)
    val popupHints: SharedFlow<Long> = _popupHints.asSharedFlow()

    /** Idempotent per graph; the realtime collector is launched only once. */
    fun start(graph: AppGraph) {
        // A volatile read skips the lock once started. The check is repeated under the lock so
        // that two concurrent calls with the same graph launch only one collector.
        if (startedFor === graph) return
        synchronized(this) {
            if (startedFor === graph) return
            startedFor = graph
        }
        // This runs outside the lock, and only in the call that set startedFor.
        graph.scope.launch {
            graph.realtime.events.collect { event ->
                when (event.type) {
                    "group.announcement.created", "group.announcement.updated" -> {
                        // A payload that fails to decode is skipped. return@collect leaves only
                        // this event, and collection goes on with the next one.
                        val announcement = runCatching {
                            kcJson.decodeFromJsonElement(GroupAnnouncement.serializer(), event.data)
                        }.getOrNull() ?: return@collect
                        // Keep this device's own seen/confirmed flags from the cached row.
                        val previous = cache[announcement.id]
                        changed(
                            announcement.copy(
                                mySeen = previous?.mySeen ?: false,
                                myConfirmed = previous?.myConfirmed ?: false,
                            ),
                        )
                        // This is emitted after changed(), so a popup listener already finds the
                        // new row in the cache.
                        if (announcement.popup) _popupHints.tryEmit(announcement.conversationId)
                    }
                    "group.announcement.deleted" -> {
                        val conversationId = event.data.longField("conversation_id") ?: return@collect
                        val id = event.data.longField("announcement_id") ?: return@collect
                        deleted(conversationId, id)
                    }
                    "group.announcement.confirmations" -> {
                        val conversationId = event.data.longField("conversation_id") ?: return@collect
                        val id = event.data.longField("announcement_id") ?: return@collect
                        // Only the counts are taken; this user's own state is left as is.
                        val confirmedCount = event.data.intField("confirmed_count")
                        val memberCount = event.data.intField("member_count")
                        patchLocal(id) {
                            it.copy(
                                confirmedCount = confirmedCount ?: it.confirmedCount,
                                memberCount = memberCount ?: it.memberCount,
                            )
                        }
                        // patchLocal never emits, so the change is broadcast here, even when no
                        // row was cached and nothing was patched.
                        _changes.tryEmit(conversationId to id)
                    }
                }
            }
        }
    }

    fun cached(id: Long): GroupAnnouncement? = cache[id]

    /** Whether [id] has been deleted during this process. */
    fun isDeleted(id: Long): Boolean = id in _deleted.value

    // ── mutation broadcast ──────────────────────────────────────────────
    //
    // These update the cache and notify listeners of [changes].

    internal fun remember(items: List<GroupAnnouncement>) { items.forEach { cache[it.id] = it } }

    internal fun changed(item: GroupAnnouncement) {
        cache[item.id] = item
        // The group-wide notice (id 0) goes out before the per-announcement one. tryEmit never
        // suspends, so with 32 buffered and a slow collector an emission is dropped.
        _changes.tryEmit(item.conversationId to 0L)
        _changes.tryEmit(item.conversationId to item.id)
    }

    internal fun deleted(conversationId: Long, id: Long) {
        cache.remove(id)
        // update retries atomically, so concurrent deletes are not lost. Ids are only ever added,
        // never removed.
        _deleted.update { it + id }
        _changes.tryEmit(conversationId to 0L)
        _changes.tryEmit(conversationId to id)
    }

    /**
     * Applies [change] to the cached row, if there is one, without touching
     * `deleted` or emitting a change.
     */
    internal fun patchLocal(id: Long, change: (GroupAnnouncement) -> GroupAnnouncement) {
        // With no cached row, the patch is dropped rather than creating a partial entry.
        val current = cache[id] ?: return
        cache[id] = change(current)
    }

    /**
     * A missing key, a non-primitive value or non-numeric content gives null, and the caller then
     * skips the event.
     */
    private fun JsonObject.longField(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull

    private fun JsonObject.intField(key: String): Int? =
        (this[key] as? JsonPrimitive)?.intOrNull
}
