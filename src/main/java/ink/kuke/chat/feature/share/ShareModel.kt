/*
 * Holds the state of a share screen built on Compose state, so the UI recomposes when it changes.
 * `open` parses the incoming Intent on the IO dispatcher into `payload`. `loadLists` shows cached
 * conversations and friends first, then refreshes them. `toggle` checks each target with
 * `eligibility` before adding it, and starts quota or size-limit lookups lazily. `send` turns the
 * selection into `ShareJob`s with files trimmed to each target's limit and hands them to
 * `ShareSender`. Until `open` has produced a payload, every target is Blocked.
 */
package ink.kuke.chat.feature.share

import android.app.Application
import android.content.Intent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.feature.contacts.Friendship
import ink.kuke.chat.feature.contacts.PinyinIndex
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.contacts.friendsSlot
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import ink.kuke.chat.feature.groupplus.formatBytes
import ink.kuke.chat.feature.selfchat.SelfTransfers

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 分享页的状态：解析分享内容、收集目标、发送，发完后把结果交给调用方。 */
class ShareModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the Application to be `KukeApp`; any other type throws when the model is
     * constructed.
     */
    val graph: AppGraph = (application as KukeApp).graph

    /** 解析出来的分享内容；解析失败时为 null。 */
    var payload by mutableStateOf<SharePayload?>(null)
        private set

    /** 正在后台解析分享内容。 */
    var parsing by mutableStateOf(true)
        private set

    var query by mutableStateOf("")

    /** 寄语。 */
    var note by mutableStateOf("")

    /** 选中的目标，按选择顺序排。 */
    val selected = mutableStateListOf<ShareTarget>()

    /** 群的文件额度，按会话 id。 */
    val quotas = mutableStateMapOf<Long, QuotaState>()

    var friends by mutableStateOf<List<User>>(emptyList())
        private set

    var sending by mutableStateOf(false)
        private set

    /** 给用户的提示。 */
    var notice by mutableStateOf<String?>(null)

    private var parseJob: Job? = null
    /**
     * Once set, later non-forced `open` calls are ignored, so selections and typed text survive
     * repeated calls.
     */
    private var opened = false
    /**
     * Reset to false when the friends request fails, so the next `loadLists` call repeats the
     * whole load, including the conversation refresh.
     */
    private var listsLoaded = false

    /** 从快捷方式带进来的会话 id。 */
    var preselect by mutableStateOf<Long?>(null)
        private set

    /** 收下一个 Intent。已经打开过时只有 [force] 为 true 才重新收，
     *  并清掉已选的目标、寄语和搜索词。 */
    fun open(intent: Intent?, force: Boolean) {
        if (opened && !force) return
        opened = true
        selected.clear()
        note = ""
        query = ""
        parsing = true
        preselect = ShareShortcuts.conversationOf(
            intent?.getStringExtra("android.intent.extra.shortcut.ID"),
        )
        // Cancelling the earlier parse keeps a slower, older Intent from overwriting `payload`
        // after a newer one.
        parseJob?.cancel()
        parseJob = viewModelScope.launch {
            // 解析失败时当作没有内容。
            val parsed = withContext(Dispatchers.IO) {
                // Any exception from `parse` becomes a null `payload`, which makes `eligibility`
                // block every target.
                runCatching { SharePayload.parse(getApplication(), intent) }.getOrNull()
            }
            payload = parsed
            parsing = false
        }
    }

    /** 先用缓存填满列表，再去服务器拿最新的。 */
    fun loadLists() {
        if (listsLoaded) return
        listsLoaded = true
        // Cached conversations are restored synchronously, so the list is filled before the
        // network refresh returns.
        graph.conversations.restoreCached()
        viewModelScope.launch { graph.conversations.refresh() }

        val slot = friendsSlot(graph.screenCache)
        slot.get()?.let { applyFriends(it) }
        viewModelScope.launch {
            // 刷到了才覆盖缓存；失败的话下次还能再试。
            runCatching { SocialApi(graph.api).friends() }.onSuccess {
                slot.put(it)
                applyFriends(it)
            }.onFailure {
                listsLoaded = false
            }
        }
    }

    private fun applyFriends(list: List<Friendship>) {
        // Friendships whose `other` is null are dropped, and the rest are ordered by
        // `PinyinIndex.compare` on display name.
        friends = list.mapNotNull { it.other }
            .sortedWith { a, b -> PinyinIndex.compare(a.displayName, b.displayName) }
    }

    fun consumePreselect() { preselect = null }

    /** 一条候选项当前能不能发，以及为什么不能。 */
    fun eligibility(target: ShareTarget): Eligibility {
        // Checks run in a fixed order: missing payload, the target's own blocked reason, self,
        // private chat, then group quota.
        val p = payload ?: return Eligibility.Blocked("没有可以分享的内容")
        target.blockedReason?.let { return Eligibility.Blocked(it) }
        val files = p.files

        if (target.self) {
            // 还没拿到传输列表时按 1 GiB 算
            val max = SelfTransfers.lastList?.maxFileBytes ?: 1073741824L
            // Example: a 1 GiB limit with files of 2 GiB and 10 MB gives one oversized file and a
            // Partial result. If both files were too big and there were no direct-sendable
            // content, the result would be Blocked.
            val over = files.filter { it.size > max }
            return when {
                over.isEmpty() -> Eligibility.Ok
                over.size == files.size && !p.hasDirectSendable ->
                    Eligibility.Blocked("文件超过 ${formatBytes(max)}，不能发送")
                else -> Eligibility.Partial("${over.size} 个文件超过 ${formatBytes(max)}，不会发出")
            }
        }
        // A non-self, non-group target never receives files. It is only Ok when the payload has no
        // files.
        if (!target.group) {
            return when {
                files.isEmpty() -> Eligibility.Ok
                p.hasDirectSendable -> Eligibility.Partial("私聊暂时只能发送文字和图片，文件不会发出")
                else -> Eligibility.Blocked("私聊暂时只能发送文字和图片")
            }
        }

        if (files.isEmpty()) return Eligibility.Ok
        // A group with no conversation id, or with no quota entry yet, counts as Ok. Entries are
        // only created in `toggle`.
        val id = target.conversationId ?: return Eligibility.Ok
        val state = quotas[id] ?: return Eligibility.Ok
        if (state is QuotaState.Loading) return Eligibility.Checking
        // `fileRule` yields a fee reason and a byte limit. A non-null reason means no files go to
        // this group at all.
        val (feeReason, limit) = ShareSender.fileRule((state as QuotaState.Ready).quota)
        if (feeReason != null) {
            return if (p.hasDirectSendable) Eligibility.Partial("$feeReason，只发送文字和图片")
            else Eligibility.Blocked(feeReason)
        }
        val over = files.filter { it.size > limit }
        return when {
            over.isEmpty() -> Eligibility.Ok
            over.size == files.size && !p.hasDirectSendable ->
                Eligibility.Blocked("文件超过 ${formatBytes(limit)}，不能发送")
            else -> Eligibility.Partial("${over.size} 个文件超过 ${formatBytes(limit)}，不会发出")
        }
    }

    fun toggle(target: ShareTarget) {
        // Deselecting matches on `key` and skips the eligibility check, so a target can always be
        // removed.
        val idx = selected.indexOfFirst { it.key == target.key }
        if (idx >= 0) {
            selected.removeAt(idx)
            return
        }
        when (val e = eligibility(target)) {
            is Eligibility.Blocked -> {
                notice = e.reason
                return
            }
            // A Checking target may be selected, but `canSend` stays false until its quota
            // resolves.
            Eligibility.Checking -> Unit      // 额度还在查，允许选
            Eligibility.Ok, is Eligibility.Partial -> Unit
        }
        // With 9 already selected, the tenth target is refused and only the notice changes.
        if (selected.size >= MAX_TARGETS) { notice = "最多选 $MAX_TARGETS 个聊天"; return }
        selected.add(target)

        // 发给自己的文件上限在选中时查一次，之后预检和发送都用这份结果。
        target.conversationId?.let { id ->
            if (target.self && payload?.files?.isNotEmpty() == true
                && SelfTransfers.lastList == null
            ) {
                // The result is discarded and failures are swallowed. `eligibility` and `send`
                // read `SelfTransfers.lastList` and fall back to 1 GiB when it is null.
                viewModelScope.launch { runCatching { SelfTransfers.list(graph, id) } }
            }
        }

        // 群的额度按需查一次。查完重算一遍，不能发的目标从已选里退下来。
        if (target.group && payload?.files?.isNotEmpty() == true) {
            val gid = target.conversationId ?: return
            // Each group's quota is fetched at most once for the lifetime of this model.
            if (quotas[gid] == null) {
                quotas[gid] = QuotaState.Loading
                viewModelScope.launch {
                    // A failed request still stores Ready with a null quota, leaving
                    // `fileRule(null)` to decide the rule.
                    val q = runCatching { GroupPlusApi(graph).usage(gid) }.getOrNull()
                    quotas[gid] = QuotaState.Ready(q)
                    // The target is re-checked once the quota arrives. Only a Blocked result
                    // removes it; a Partial one stays selected.
                    val e = eligibility(target)
                    if (e is Eligibility.Blocked) {
                        selected.removeAll { it.key == target.key }
                        notice = "「${target.name}」${e.reason}"
                    }
                }
            }
        }
    }

    /** 能否发送：有内容、有人、没有目标还没查出额度。 */
    val canSend get() = !sending
            && payload?.isEmpty == false && selected.isNotEmpty()
            && selected.none { eligibility(it) is Eligibility.Checking }

    fun send(onDone: (ShareOutcome) -> Unit) {
        val p = payload ?: return
        if (!canSend) return
        sending = true
        // Jobs are built synchronously from the current selection, so toggles made while sending
        // do not change what is sent.
        val jobs = selected.map { target ->
            val id = target.conversationId
            when {
                target.self && id != null -> {
                    val max = SelfTransfers.lastList?.maxFileBytes ?: 1073741824L
                    ShareJob(target, p.files.filter { it.size <= max }, false, max)
                }
                target.group && id != null && p.files.isNotEmpty() -> {
                    val q = (quotas[id] as? QuotaState.Ready)?.quota
                    val (fee, limit) = ShareSender.fileRule(q)
                    // A fee reason leaves this group with no files and a limit of 0.
                    if (fee != null) ShareJob(target, emptyList(), false, 0L)
                    else ShareJob(
                        target,
                        p.files.filter { it.size <= limit },
                        q?.direct == true,
                        limit,
                    )
                }
                else -> ShareJob(target, emptyList(), false, 0L)
            }
        }
        viewModelScope.launch {
            try {
                val outcome = ShareSender.send(getApplication(), graph, p, jobs, note)
                // 一个都没发出去就留在原地，给出原因。
                if (outcome.conversationIds.isEmpty()) {
                    notice = outcome.errors.firstOrNull() ?: "没有发出去，稍后再试"
                } else onDone(outcome)
            } catch (t: CancellationException) {
                throw t                        // 协程被取消不是"发送失败"，别吞
            } catch (t: Exception) {
                notice = t.message ?: "没有发出去，稍后再试"
            } finally {
                // The reset runs in `finally`, so `sending` is cleared on success, error or
                // cancellation.
                sending = false
            }
        }
    }

    companion object {
        /**
         * The cap enforced by `toggle` and quoted in its notice.
         */
        const val MAX_TARGETS = 9
    }
}
