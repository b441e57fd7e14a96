/*
 * Builds a discovery screen's state from one GET /home payload, painting the cached copy first and
 * then refetching. load() fetches, applyHome() decodes stats, groups and creators into Compose
 * state, and the cache is rewritten after each successful fetch. join() and request() act on one
 * group at a time, guarded by the busy map keyed by group id, and patch that group's row in groups
 * in place on success. reshuffle() picks a new seed and reloads as a pull refresh.
 */
package ink.kuke.chat.feature.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.feed.CcwCreator
import ink.kuke.chat.feature.feed.asItems
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The discovery page: stat cards, public groups (join / request), and a creator strip. The data is
 * pulled together from GET /home?seed=N and re-pulled when the seed is reshuffled. Keeps a cached
 * copy of the payload. */
class HomeViewModel(private val graph: AppGraph) : ViewModel() {

    var stats by mutableStateOf<HomeStats?>(null); private set
    val groups = mutableStateListOf<HomeGroup>()
    val creators = mutableStateListOf<CcwCreator>()
    var creatorTotal by mutableStateOf(0); private set
    var loading by mutableStateOf(true); private set
    var refreshing by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /** Per-group action state keyed by group id. */
    val busy = mutableStateMapOf<Long, Boolean>()
    /**
     * Last failure message per group id; cleared when a new action starts for that group.
     */
    val groupErrors = mutableStateMapOf<Long, String>()

    /**
     * The same seed goes into every load until reshuffle replaces it.
     */
    private var seed: Int = randomSeed()
    private val cache: CacheSlot<JsonObject> = slot(graph.screenCache, "home")

    /**
     * Math.random is in [0, 1), so the seed is a non-negative Int below Int.MAX_VALUE.
     */
    private fun randomSeed(): Int = (Math.random() * Int.MAX_VALUE).toInt()

    init {
        // SWR: paint the last payload instantly, then refresh.
        cache.get()?.let { applyHome(it); loading = false }
        load()
    }

    fun load(pull: Boolean = false) {
        // A pull shows only the refresh indicator; otherwise the full loading state appears only
        // while no stats are present, so cached or earlier data stays on screen.
        if (pull) refreshing = true else loading = stats == null
        error = null
        viewModelScope.launch {
            // On failure the current lists and the cache are left untouched and only error is set.
            runCatching { graph.api.get("/home?seed=$seed").jsonObject }
                .onSuccess { data -> applyHome(data); cache.put(data) }
                .onFailure { error = userMessage(it) }
            // Both flags are cleared whichever way the request ended.
            loading = false
            refreshing = false
        }
    }

    private fun applyHome(data: JsonObject) {
        // Each part decodes on its own, and an undecodable part becomes null or is dropped, so one
        // bad entry does not blank the page.
        stats = data["stats"]?.let { runCatching { kcJson.decodeFromJsonElement(HomeStats.serializer(), it) }.getOrNull() }
        // Cleared first so that a missing key leaves an empty list rather than stale rows.
        groups.clear()
        data["groups"]?.let { items ->
            groups.addAll(items.asItems().mapNotNull {
                runCatching { kcJson.decodeFromJsonElement(HomeGroup.serializer(), it) }.getOrNull()
            })
        }
        creators.clear()
        data["creators"]?.let { items ->
            creators.addAll(items.asItems().mapNotNull {
                runCatching { kcJson.decodeFromJsonElement(CcwCreator.serializer(), it) }.getOrNull()
            })
        }
        // With creator_total 12 this gives 12; with the key absent and 3 creators decoded it gives
        // 3.
        creatorTotal = data["creator_total"]?.jsonPrimitive?.longOrNull?.toInt() ?: creators.size
    }

    fun reshuffle() { seed = randomSeed(); load(pull = true) }

    /** Instant-join; calls onJoined with the group id on success. */
    fun join(group: HomeGroup, onJoined: (Long) -> Unit) {
        // A second tap while the call for this group is running does nothing.
        if (busy[group.id] == true) return
        busy[group.id] = true; groupErrors.remove(group.id)
        viewModelScope.launch {
            runCatching { graph.api.post("/conversations/${group.id}/join") }
                .onSuccess {
                    // A failing conversation refresh is ignored, so the join still counts as done.
                    runCatching { graph.conversations.refresh() }
                    markJoined(group.id)
                    onJoined(group.id)
                }
                .onFailure { groupErrors[group.id] = userMessage(it) }
            busy.remove(group.id)
        }
    }

    /** Send an application (or answer). question mode ⇒ { answer }; otherwise { message? }. */
    fun request(group: HomeGroup, answer: String, onDone: () -> Unit) {
        if (busy[group.id] == true) return
        busy[group.id] = true; groupErrors.remove(group.id)
        viewModelScope.launch {
            val body = buildJsonObject {
                // Question mode always sends answer, even blank; other modes send message only
                // when non-blank, otherwise an empty object.
                if (group.joinMode == "question") put("answer", answer)
                else answer.takeIf { it.isNotBlank() }?.let { put("message", it) }
            }
            runCatching { graph.api.post("/conversations/${group.id}/join-requests", body) }
                .onSuccess {
                    val i = groups.indexOfFirst { g -> g.id == group.id }
                    // The row is marked pending locally instead of reloading the page.
                    if (i >= 0) groups[i] = groups[i].copy(joinRequestStatus = "pending")
                    onDone()
                }
                .onFailure { groupErrors[group.id] = userMessage(it) }
            busy.remove(group.id)
        }
    }

    /**
     * Does nothing when the group is no longer listed, for example after a reshuffle replaced the
     * list.
     */
    private fun markJoined(groupId: Long) {
        val i = groups.indexOfFirst { it.id == groupId }
        if (i >= 0) groups[i] = groups[i].copy(joined = true)
    }
}
