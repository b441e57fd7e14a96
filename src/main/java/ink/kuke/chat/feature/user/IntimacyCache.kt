/*
 * Keeps an in-memory map of friend intimacy bonds and whether the backend offers the feature,
 * exposing both as StateFlows. start launches two collectors in the graph's scope: one does a full
 * refresh and then reacts to realtime events, the other refreshes after every reconnect. Some
 * events patch a single bond in place, while level-up and friendship changes trigger a full
 * refetch. clear cancels the collectors and resets all state.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 亲密度缓存。在 AppGraph 作用域起协程 `realtime.events.collect` 处理亲密度事件。
 */
object IntimacyCache {
    /**
     * Graph that start last registered with. clear sets it back to null so that a later start
     * registers again.
     */
    private var owner: AppGraph? = null
    private val jobs = mutableListOf<Job>()

    /**
     * Keyed by friend.id. Writers always replace the whole map and never mutate it.
     */
    private val _bonds = MutableStateFlow<Map<Long, FriendBond>>(emptyMap())
    val bonds: StateFlow<Map<Long, FriendBond>> = _bonds.asStateFlow()

    /** 后端是否已启用亲密度（拉取 404 时为 false） */
    private val _available = MutableStateFlow(false)
    val available: StateFlow<Boolean> = _available.asStateFlow()

    /** 在 AppGraph 作用域内单次注册事件收集，就绪后立即刷新一次 */
    fun start(graph: AppGraph) {
        // Compared by identity, so calling start again with the same graph launches nothing.
        if (owner === graph) return
        owner = graph
        jobs += graph.scope.launch {
            // Runs before collection begins, so the map is populated before events are patched
            // into it.
            refresh(graph)
            graph.realtime.events.collect { event ->
                when (event.type) {
                    "intimacy.updated" -> applyUpdate(event.data)
                    "intimacy.badge.unlocked" -> applyBadges(event.data)
                    "intimacy.level.up",
                    "friend_request.accepted", "friend.request.accepted",
                    "friendship.deleted" -> refresh(graph)
                    else -> Unit
                }
            }
        }
        // WS 重连后全量刷新，补回重连期间可能丢失的亲密度事件
        jobs += graph.scope.launch {
            graph.realtime.reconnected.collect { refresh(graph) }
        }
    }

    /** 清空缓存 */
    fun clear() {
        // Collectors are cancelled before the state is reset.
        jobs.forEach { it.cancel() }
        jobs.clear()
        owner = null
        _bonds.value = emptyMap()
        _available.value = false
    }

    fun bond(userId: Long?): FriendBond? = if (userId == null) null else _bonds.value[userId]

    suspend fun refresh(graph: AppGraph) {
        try {
            val list = kcJson.decodeFromJsonElement(
                FriendBondList.serializer(),
                graph.api.get("/intimacy/friends"),
            )
            // If several items share a friend id, associateBy keeps the last one.
            _bonds.value = list.items.associateBy { it.friend.id }
            _available.value = true
        } catch (e: ApiException) {
            // Only a 404 empties the cache; other API errors keep the previous map and flag.
            if (e.status == 404) {
                _available.value = false
                _bonds.value = emptyMap()
            }
        } catch (e: Exception) {
            // 其他失败：保留旧缓存
        }
    }

    /** CAS 原子更新，用事件中的字段覆盖对应好友的亲密度信息 */
    private fun applyUpdate(data: JsonObject) {
        // content accepts both string and numeric ids. An id that is missing or cannot be parsed
        // drops the event.
        val friendId = (data["friend_id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return
        // Decoded once, outside the retry loop. A missing or undecodable badge becomes null and
        // overwrites the old one, whereas the other fields fall back to the current bond.
        val badge = data["badge"]?.let {
            runCatching { kcJson.decodeFromJsonElement(BadgeRef.serializer(), it) }.getOrNull()
        }
        // If another writer replaced the map between the read and compareAndSet, the update is
        // rebuilt from the newer map.
        while (true) {
            val cur = _bonds.value
            // Events for friends not in the map are ignored.
            val bond = cur[friendId] ?: return
            val updated = bond.copy(
                intimacy = (data["intimacy"] as? JsonPrimitive)?.content?.toIntOrNull()
                    ?: bond.intimacy,
                level = (data["level"] as? JsonPrimitive)?.content?.toIntOrNull() ?: bond.level,
                levelName = (data["level_name"] as? JsonPrimitive)?.content
                    ?.ifBlank { null } ?: bond.levelName,
                todayGained = (data["today_gained"] as? JsonPrimitive)?.content?.toIntOrNull()
                    ?: bond.todayGained,
                badge = badge,
            )
            if (_bonds.compareAndSet(cur, cur + (friendId to updated))) return
        }
    }

    /** CAS 原子更新：叠加新徽章未读数（badgeCount 不由事件值覆盖） */
    private fun applyBadges(data: JsonObject) {
        val friendId = (data["friend_id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return
        // The count comes from the array size. For example, two unlocked badges turn newBadges 1
        // and badgeCount 5 into 3 and 7.
        val unlocked = (data["badges"] as? JsonArray)?.size ?: return
        while (true) {
            val cur = _bonds.value
            val bond = cur[friendId] ?: return
            val updated = bond.copy(
                newBadges = bond.newBadges + unlocked,
                badgeCount = bond.badgeCount + unlocked,
            )
            if (_bonds.compareAndSet(cur, cur + (friendId to updated))) return
        }
    }
}
