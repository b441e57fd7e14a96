/*
 * Backs a team-up profile screen: a top-level function groups a flat comment list into main posts
 * with their replies, and a view model holds the profile, comments, friend-request flags and user
 * notices as Compose state. On creation the view model restores a per-profile cached snapshot so
 * the screen shows at once, then loads the profile and comments in parallel. Once the profile
 * arrives it checks pending friend requests in both directions. Matching realtime events trigger a
 * debounced silent refresh. Writes report failures through notice.
 */
package ink.kuke.chat.feature.teamup

import ink.kuke.chat.core.ui.parseInstant
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.feed.asItems
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 把扁平的 [TeamupComment] 整理成主楼—楼层结构。
 *
 * 主楼 = 顺着 [TeamupComment.parentId] 上溯不到更上层（parentId 为 null 或父节点缺失）的那条；
 * 直接或间接回复它的都归到该主楼之下。主楼按时间升序；每条主楼下的楼层也按时间升序。
 * 环状父链用 visited 兜底。
 */
fun buildTeamupThreads(comments: List<TeamupComment>): List<TeamupThread> {
    // Lets rootOf find parents; if two comments share an id, the later one wins here.
    val byId = comments.associateBy { it.id }

    // 找 c 顺着 parentId 上溯到根。visited 防环。
    fun rootOf(c: TeamupComment): TeamupComment {
        val visited = HashSet<Long>()
        var cur = c
        while (true) {
            val pid = cur.parentId ?: return cur
            val parent = byId[pid] ?: return cur
            // Stops on a revisited node, so a cycle cannot loop forever; in a cycle A→B→A, A
            // resolves to A and B to B, so each becomes its own main post.
            if (!visited.add(cur.id)) return cur
            cur = parent
        }
    }

    val mains = ArrayList<TeamupComment>()
    val flooredMap = LinkedHashMap<Long, MutableList<TeamupComment>>()
    for (c in comments) {
        val root = rootOf(c)
        // A comment whose root is itself is a main post; its floor list is created even when it
        // has no replies, so the lookup below finds an entry.
        if (root.id == c.id) {
            mains.add(c)
            flooredMap.getOrPut(c.id) { mutableListOf() }
        } else {
            flooredMap.getOrPut(root.id) { mutableListOf() }.add(c)
        }
    }

    // An unparseable createdAt sorts as 0, placing it first; sortedBy is stable, so ties keep
    // their input order.
    val mainIds = mains.sortedBy { parseInstant(it.createdAt)?.toEpochMilli() ?: 0L }
    return mainIds.map { main ->
        val floored = flooredMap[main.id].orEmpty()
            .sortedBy { parseInstant(it.createdAt)?.toEpochMilli() ?: 0L }
        TeamupThread(main, floored)
    }
}

class TeamupProfileViewModel(
    private val graph: AppGraph,
    val profileId: Long,
) : ViewModel() {

    private val api = TeamupApi(graph.api)

    var profile by mutableStateOf<TeamupProfile?>(null)
        private set
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    val comments = mutableStateListOf<TeamupComment>()
    var commentsError by mutableStateOf<String?>(null)
        private set

    var requestSent by mutableStateOf(false)
        private set
    /** 对方发给我的待处理请求 id；为空表示没有可接受的请求 */
    var incomingRequestId by mutableStateOf<Long?>(null)
        private set
    var relationBusy by mutableStateOf(false)
        private set

    var replyTo by mutableStateOf<TeamupComment?>(null)
    var sending by mutableStateOf(false)
        private set
    /**
     * Public setter so the UI can clear the message after showing it.
     */
    var notice by mutableStateOf<String?>(null)

    /**
     * Counter rather than flag: each successful friend action bumps it, so observers see a change
     * every time.
     */
    var celebrate by mutableStateOf(0)
        private set

    // 详情 + 评论单份快照：进来秒开，返回再打开在请求飞回前就显示
    private val cache = graph.screenCache.slot<Pair<TeamupProfile, List<TeamupComment>>>("teamup.profile.$profileId")

    /**
     * Saves only while a profile is present and stores a copy of the current comment list.
     */
    private fun saveSnapshot() { profile?.let { cache.put(it to comments.toList()) } }

    init {
        cache.get()?.let { (cachedProfile, cachedComments) ->
            profile = cachedProfile
            comments.addAll(cachedComments)
            // Because profile is now non-null, the following load() keeps loading false.
            loading = false
        }
        load()

        // 实时：teamup 事件 -> 延迟刷新
        viewModelScope.launch {
            graph.realtime.events.collect { e ->
                if (!e.type.startsWith("teamup.")) return@collect
                val pid = e.data["profile_id"]?.jsonPrimitive?.longOrNull
                // Events with no profile_id also refresh. Cancelling the pending job debounces
                // bursts: several events within 400 ms lead to one silent() call.
                if (pid == null || pid == profileId) {
                    refetch?.cancel()
                    refetch = viewModelScope.launch { delay(400); silent() }
                }
            }
        }
    }

    private var refetch: Job? = null

    fun load() {
        // 有快照不显空
        loading = profile == null; error = null
        viewModelScope.launch {
            runCatching { api.profile(profileId) }
                .onSuccess {
                    profile = it
                    saveSnapshot()
                    // Runs after the profile is set because the relation checks compare against
                    // profile.userId.
                    loadRelations()
                }
                .onFailure { e ->
                    error = if (e is ApiException) e.message else userMessage(e)
                    // A 404 clears the profile and drops the cached snapshot, so the next visit
                    // does not show the missing profile.
                    if (e is ApiException && e.status == 404) {
                        profile = null
                        graph.screenCache.remove(cache.key)
                    }
                }
            loading = false
        }
        // Starts the comment request alongside the profile request instead of waiting for it.
        loadComments()
    }

    /**
     * Refresh without touching loading or error; each request fails independently and failures are
     * ignored.
     */
    private fun silent() {
        viewModelScope.launch {
            runCatching { api.profile(profileId) }.onSuccess { profile = it }
            runCatching { api.comments(profileId) }
                .onSuccess { comments.clear(); comments.addAll(it) }
            saveSnapshot()
        }
    }

    private fun loadComments() {
        viewModelScope.launch {
            // Success clears any earlier commentsError; the snapshot is saved only if a profile is
            // loaded.
            runCatching { api.comments(profileId) }
                .onSuccess { commentsError = null; comments.clear(); comments.addAll(it); saveSnapshot() }
                .onFailure { commentsError = userMessage(it) }
        }
    }

    /**
     * 一次性读出我丢出 / 收到的好友请求，判断与本卡主人的关系。
     */
    private fun loadRelations() {
        viewModelScope.launch {
            runCatching { graph.api.get("/friends/requests/outgoing") }
                .onSuccess { el ->
                    requestSent = asItems(el).any {
                        val item = it as? JsonObject
                        item?.get("receiver_id")?.jsonPrimitive?.longOrNull == profile?.userId &&
                            item?.get("status")?.jsonPrimitive?.contentOrNull == "pending"
                    }
                }
            runCatching { graph.api.get("/friends/requests/incoming") }
                .onSuccess { el ->
                    incomingRequestId = (asItems(el)
                        .firstOrNull {
                            val item = it as? JsonObject
                            item?.get("requester_id")?.jsonPrimitive?.longOrNull == profile?.userId &&
                                item?.get("status")?.jsonPrimitive?.contentOrNull == "pending"
                        } as? JsonObject)
                        ?.get("id")?.jsonPrimitive?.longOrNull
                }
        }
    }

    /** 向卡主人发好友请求；服务端返回 accepted 则直接成为好友。 */
    fun requestFriend() {
        val owner = profile?.userId ?: return
        // Blocks a second request while one is in flight.
        if (relationBusy) return
        relationBusy = true
        viewModelScope.launch {
            runCatching {
                graph.api.post("/friends/requests", buildJsonObject { put("receiver_id", owner) })
            }.onSuccess { resp ->
                if ((resp as? JsonObject)?.get("status")?.jsonPrimitive?.contentOrNull == "accepted") {
                    profile = profile?.copy(isFriend = true)
                } else {
                    requestSent = true
                }
                // Bumped for both outcomes.
                celebrate++
                runCatching { graph.conversations.refresh() } // 刷新会话
            }.onFailure { notice = userMessage(it) }
            // Reached after success or failure, because runCatching absorbs the exception.
            relationBusy = false
        }
    }

    /** 同意对方发来的好友请求 */
    fun acceptFriend() {
        val rid = incomingRequestId ?: return
        if (relationBusy) return
        relationBusy = true
        viewModelScope.launch {
            runCatching { graph.api.post("/friends/requests/$rid/accept") }
                .onSuccess {
                    profile = profile?.copy(isFriend = true)
                    incomingRequestId = null
                    celebrate++
                    runCatching { graph.conversations.refresh() }
                }
                .onFailure { notice = userMessage(it) }
            relationBusy = false
        }
    }

    /**
     * Recomputed on every read from the state list, so Compose readers track comment changes.
     */
    val threads: List<TeamupThread> get() = buildTeamupThreads(comments)

    /** 发评论 / 回复；成功后追加到列表并清空回复态。返回是否成功。 */
    suspend fun send(content: String): Boolean {
        val t = content.trim()
        // Blank input or a send already in progress returns false without changing state.
        if (t.isEmpty() || sending) return false
        sending = true
        return try {
            val body = buildJsonObject {
                put("content", t)
                // parent_id is sent only when replying; buildTeamupThreads later places the reply
                // under its main post.
                replyTo?.let { put("parent_id", it.id) }
            }
            val el = graph.api.post("/teamup/profiles/$profileId/comments", body)
            comments.add(kcJson.decodeFromJsonElement<TeamupComment>(el))
            // Local count bump; with no profile loaded it stays null.
            profile = profile?.copy(commentCount = (profile?.commentCount ?: 0) + 1)
            replyTo = null
            true
        } catch (e: Exception) {
            notice = userMessage(e); false
        } finally { sending = false }
    }

    /** 喜欢 / 取消喜欢：乐观更新 + 用服务端真值校正 */
    fun toggleLike(comment: TeamupComment) {
        // Optimistic flip: a liked comment with 3 likes becomes unliked with 2; coerceAtLeast
        // keeps 0 from going to -1.
        update(comment.id) { it.copy(
            likeCount = (it.likeCount + if (it.likedByMe) -1 else 1).coerceAtLeast(0),
            likedByMe = !it.likedByMe,
        ) }
        viewModelScope.launch {
            runCatching { graph.api.post("/teamup/profiles/$profileId/comments/${comment.id}/like") }
                .onSuccess { v ->
                    val obj = v as? JsonObject
                    val liked = obj?.get("liked")?.jsonPrimitive?.booleanOrNull
                    val count = obj?.get("like_count")?.jsonPrimitive?.intOrNull
                    // The server values replace the optimistic ones only when both fields parse;
                    // otherwise the optimistic state stays.
                    if (liked != null && count != null) {
                        update(comment.id) { it.copy(
                            likeCount = count,
                            likedByMe = liked,
                        ) }
                    }
                }
                .onFailure { e ->
                    update(comment.id) { comment } // 回滚
                    notice = userMessage(e)
                }
        }
    }

    private fun update(id: Long, f: (TeamupComment) -> TeamupComment) {
        val i = comments.indexOfFirst { it.id == id }
        // An id no longer in the list is ignored.
        if (i >= 0) comments[i] = f(comments[i])
    }

    fun delete(comment: TeamupComment) {
        viewModelScope.launch {
            runCatching { graph.api.delete("/teamup/profiles/$profileId/comments/${comment.id}") }
                .onSuccess {
                    // Reloads the list from the server instead of removing the item locally; a
                    // missing count is treated as 1 and so becomes 0.
                    loadComments()
                    profile = profile?.copy(commentCount = ((profile?.commentCount ?: 1) - 1).coerceAtLeast(0))
                }
                .onFailure { notice = userMessage(it) }
        }
    }

    /** 用保存后的名片替换当前名片 */
    fun onProfileSaved(saved: TeamupProfile) { profile = saved }
}
