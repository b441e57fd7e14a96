/*
 * Holds the team-up screen's state as Compose-observable values and keeps it fresh from the API,
 * the realtime event stream and a shared screen cache. On construction it first restores the last
 * Snapshot so content appears at once. It then calls loadAll, which starts six independent
 * coroutines: the ranked list, event, skills, stats, own profile and the recommendation pool. Each
 * successful loadAll request rewrites the Snapshot. Filter changes, paging and profile actions all
 * lead back to loadAll, and a generation counter drops ranked-list results from superseded loads.
 */
package ink.kuke.chat.feature.teamup

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val DISCOVERY = 12
private const val PAGE = 40

fun JsonElement.isObject(): Boolean = this is JsonObject

class TeamupViewModel(private val graph: AppGraph) : ViewModel() {

    private val api = TeamupApi(graph.api)

    /** 活动信息 + 倒计时依据 */
    var event by mutableStateOf<TeamupEvent?>(null)
        private set

    var stats by mutableStateOf<TeamupStats?>(null)
        private set

    val skillCounts = mutableStateListOf<SkillStat>()
    val profiles = mutableStateListOf<TeamupProfile>()

    /** 缘分中心按匹配度推荐的候选池(独立于当前技能筛选;含我自己,排除时手动滤) */
    val pool = mutableStateListOf<TeamupProfile>()

    /** 我的资料;null = 尚未发布(mineLoaded 为 true 时才可信) */
    var mine by mutableStateOf<TeamupProfile?>(null)
        private set

    var mineLoaded by mutableStateOf(false)
        private set

    /** 当前选中的技能筛选;null = 全部 */
    var skill by mutableStateOf<String?>(null)
        private set

    /** 当前排序:"hot" 最热优先 / "latest" 最新更新 */
    var sort by mutableStateOf("hot")
        private set

    /** 推荐骰子(洗牌用) */
    var seed by mutableStateOf((Math.random() * 100000).toInt())
        private set

    var loading by mutableStateOf(true)
        private set

    var loadingMore by mutableStateOf(false)
        private set

    var refreshing by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /** 操作或加载失败时的提示 */
    var notice by mutableStateOf<String?>(null)

    /**
     * Not Compose state, so changing it alone triggers no recomposition; it is set from whether
     * the last page returned at least 40 rows.
     */
    var hasMore = false
        private set

    /** 关停/启用/删除进行中的标记 */
    var acting by mutableStateOf(false)
        private set

    /** 跨页面缓存:上次的活动 + 数据 + 候选池 + 我的资料。 */
    private val cache = graph.screenCache.slot<Snapshot>("teamup")

    /**
     * Holds the pending delayed refresh so that each new teamup.* event cancels the previous one.
     */
    private var debounce: Job? = null

    /** 榜单请求代次:只有最新一次全量加载的结果会被采用 */
    private var profilesGen = 0

    init {
        // 秒开:先用上次快照

        val snap = cache.get()
        // With a cached snapshot, loading is cleared and the following loadAll runs silent, so no
        // spinner hides the cached rows.
        if (snap != null) {
            event = snap.event
            stats = snap.stats
            skillCounts.addAll(snap.skills)
            profiles.addAll(snap.profiles)
            hasMore = snap.hasMore
            pool.addAll(snap.pool)
            mine = snap.mine
            mineLoaded = snap.mineLoaded
            loading = false
        }

        loadAll(silent = snap != null)

        // 收到 teamup.* 实时事件时静默刷新(防抖 500ms)
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime; event types without the teamup. prefix are
            // ignored.
            graph.realtime.events.collect { evt ->
                if (!evt.type.startsWith("teamup.")) return@collect
                // Cancelling before relaunching restarts the 500 ms wait: events at 0, 300 and 600
                // ms yield a single reload near 1100 ms.
                debounce?.cancel()
                debounce = viewModelScope.launch {
                    delay(500)
                    loadAll(silent = true)
                }
            }
        }
    }

    /** 写入快照;榜单只在未筛技能且按最热排序时更新,否则沿用上次缓存的榜单。 */
    private fun saveSnapshot() {
        val prev = cache.get()
        // init restores the list but not skill or sort, so only the default view (no skill, hot)
        // is stored; any other view keeps the previously cached list and hasMore.
        val firstPageValid = skill == null && sort == "hot"
        cache.put(
            Snapshot(
                event = event,
                stats = stats,
                skills = skillCounts.toList(),
                profiles = if (firstPageValid) profiles.toList() else (prev?.profiles ?: emptyList()),
                hasMore = if (firstPageValid) hasMore else (prev?.hasMore ?: false),
                pool = pool.toList(),
                mine = mine,
                mineLoaded = mineLoaded,
            ),
        )
    }

    fun loadAll(pull: Boolean = false, silent: Boolean = false) {
        if (!silent) {
            // The full-screen loading state is only shown when no rows are on screen yet.
            if (pull) refreshing = true else loading = profiles.isEmpty()
        }
        error = null
        // Bumping the generation makes any earlier list request still in flight, and any loadMore
        // started before this call, discard its result.
        val gen = ++profilesGen
        viewModelScope.launch {
            // A stale result returns before touching the list or the loading flags, leaving those
            // to the newest call.
            runCatching { api.profiles(skill = skill, sort = sort) }
                .also { if (gen != profilesGen) return@launch }
                .onSuccess { page ->
                    profiles.clear()
                    profiles.addAll(page)
                    // A full page of 40 means more may remain; a shorter page ends paging.
                    hasMore = page.size >= 40
                    saveSnapshot()
                }
                .onFailure { if (profiles.isEmpty()) error = it.userMessage() else if (!silent) notice = it.userMessage() }
            loading = false
            refreshing = false
        }
        viewModelScope.launch {
            // These requests carry no generation check, and on failure the previous value stays.
            runCatching { api.event() }.onSuccess { event = it; saveSnapshot() }
        }
        viewModelScope.launch {
            runCatching { api.skills() }.onSuccess { skillCounts.clear(); skillCounts.addAll(it); saveSnapshot() }
        }
        viewModelScope.launch {
            runCatching { api.stats() }.onSuccess { stats = it; saveSnapshot() }
        }
        viewModelScope.launch {
            // mineLoaded turns true only after a successful fetch, so only then does a null mine
            // mean nothing has been published.
            runCatching { api.mine() }.onSuccess { mine = it; mineLoaded = true; saveSnapshot() }
        }
        viewModelScope.launch {
            // 推荐池:分别拉"最新"+"最热"各一页,按 id 去重
            runCatching {
                // The two pages are fetched one after the other, and a failure in either leaves
                // the pool unchanged.
                val a = api.profiles(sort = "latest", limit = 12)
                val b = api.profiles(sort = "hot", limit = 12)
                a to b
            }.onSuccess { (latest, hot) ->
                pool.clear()
                // distinctBy keeps the first occurrence, so a profile found in both pages keeps
                // its copy from the latest page.
                pool.addAll((latest + hot).distinctBy { it.id })
                saveSnapshot()
            }
        }
    }

    fun selectSkill(next: String?) {
        if (skill == next) return
        skill = next
        // A non-silent reload bumps the generation, so pages still loading for the old filter are
        // dropped.
        loadAll()
    }

    /** 切排序:最热优先 ↔ 最新更新。换排序即全量重载。 */
    fun selectSort(next: String) {
        if (sort == next) return
        sort = next
        loadAll()
    }

    fun loadMore() {
        // Prevents overlapping page loads and paging before a first page exists.
        if (!hasMore || loadingMore || loading || profiles.isEmpty()) return
        loadingMore = true
        // Captures the generation without bumping it, so the page is dropped if a full reload
        // starts meanwhile.
        val gen = profilesGen
        viewModelScope.launch {
            // The id of the last row serves as the cursor for the next page.
            runCatching { api.profiles(skill = skill, sort = sort, beforeId = profiles.last().id) }
                .onSuccess { page ->
                    if (gen != profilesGen) return@onSuccess
                    // Rows already present are skipped by id, so a shifted list does not duplicate
                    // entries.
                    profiles.addAll(page.filter { p -> profiles.none { it.id == p.id } })
                    // Uses the raw page size, counted before duplicates are filtered out.
                    hasMore = page.size >= 40
                }
                .onFailure { notice = it.userMessage() }
            loadingMore = false
        }
    }

    fun shuffle() {
        // A new seed changes the noise in recommended(), so observers get a different order.
        seed = (Math.random() * 100000).toInt()
    }

    /** 缘分中心推荐:从 pool 里按 matchScore 排,加上 seed 偏移让"洗牌"能换一批,取前 6 个。 */
    fun recommended(): List<Pair<TeamupProfile, String>> {
        val now = Instant.now()
        val candidates = pool.filter { !it.isSelf && it.recruiting }
        if (candidates.isEmpty()) return emptyList()
        val scored = candidates.map { p ->
            val base = matchScore(p, mine, now)
            // Deterministic jitter in [0, 30) for non-negative ids. For example, id 5 with seed
            // 1000 gives (46505 + 1000) % 233280 = 47505, which becomes 47505 / 233280 × 30 ≈ 6.11
            // added to the match score.
            val noise = ((p.id * 9301 + seed) % 233280).toDouble() / 233280.0 * 30.0
            p to (base + noise)
        }.sortedByDescending { it.second }
        return scored.take(6).mapIndexed { index, (p, _) ->
            val want = mine?.lookingFor ?: emptyList()
            // With no own profile, want is empty and no candidate counts as a skill match.
            val skillMatch = p.skills.any { it.skill in want.toSet() }
            // Only the top card can get 最佳匹配. Without an own profile, the top card gets 高潜搭档 and
            // the rest get 动态推荐.
            val reason = when {
                skillMatch && index == 0 -> "最佳匹配"
                skillMatch -> "高潜搭档"
                index == 0 && mine == null -> "高潜搭档"
                else -> "动态推荐"
            }
            p to reason
        }
    }

    /**
     * The returned profile replaces mine before act runs its silent refresh.
     */
    fun closeMine() = act { mine = api.close() }

    fun reopenMine() = act { mine = api.reopen() }

    /** 删除名片:删除成功后 mine 变 null。 */
    fun deleteMine() = act { api.delete(); mine = null }

    /**
     * Calls made while another action runs are ignored. On success a silent loadAll follows; on
     * failure only notice is set, and mine keeps its value because the block stopped early.
     */
    private fun act(block: suspend () -> Unit) {
        if (acting) return
        acting = true
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { loadAll(silent = true) }
                .onFailure { notice = it.userMessage() }
            acting = false
        }
    }

    /** 发布/编辑回调:直接采用最新名片,再静默刷新榜单。 */
    fun onSaved(profile: TeamupProfile) {
        // Applied at once so the edit shows before the refresh; the refresh's mine() call may
        // later overwrite it.
        mine = profile
        loadAll(silent = true)
    }

    /** 活动剩余秒数;null = 没有活动信息。优先按结束时间计算,否则用服务端给的剩余秒数。 */
    fun remainingSeconds(now: Instant): Long? {
        val e = event ?: return null
        val end = parseInstant(e.endsAt)
        // A past end clamps to 0, and an end 90 s after now returns 90. When parseInstant yields
        // null, secondsRemaining is returned as given, with no adjustment for elapsed time.
        return if (end != null) (end.epochSecond - now.epochSecond).coerceAtLeast(0)
        else e.secondsRemaining
    }

    /** 页面快照:下次进来先秀缓存,再静默刷新。 */
    private class Snapshot(
        val event: TeamupEvent?,
        val stats: TeamupStats?,
        val skills: List<SkillStat>,
        val profiles: List<TeamupProfile>,
        val hasMore: Boolean,
        val pool: List<TeamupProfile>,
        val mine: TeamupProfile?,
        val mineLoaded: Boolean,
    )
}
