/*
 * Keeps the observable state of one group chat screen and syncs it with the server through the
 * graph's api. reload finds this group in the conversation list, then starts separate member and
 * check-in fetches. Each successful fetch saves a Snapshot to a per-group screen cache slot, and
 * init reads that slot back so a reopened screen starts Ready. Every settings change goes through
 * patch, which on success asks conversations to refresh and then reloads quietly. All work runs on
 * the supplied scope and writes Compose state.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.MemberPage
import ink.kuke.chat.feature.chat.asArr
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.s
import ink.kuke.chat.feature.chat.parseMemberPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 一个群聊页的全部状态 */
class GroupModel(val graph: AppGraph, val id: Long, private val scope: CoroutineScope) {
    /**
     * Stays Loading only until init finds a cached snapshot or reload finishes.
     */
    var load by mutableStateOf(GroupLoad.Loading)
    var error by mutableStateOf<String?>(null)
    var detail by mutableStateOf<GroupDetail?>(null)
    internal var members by mutableStateOf<MemberPage?>(null)
    var checkin by mutableStateOf<CheckinStatus?>(null)
    var checkinBusy by mutableStateOf(false)

    private class Snapshot(val detail: GroupDetail, val members: MemberPage?, val checkin: CheckinStatus?)

    /**
     * The slot key includes the id, for example "group.42", so models for the same group share one
     * cached snapshot.
     */
    private val cache = graph.screenCache.slot<Snapshot>("group.$id")

    init {
        cache.get()?.let {
            detail = it.detail; members = it.members; checkin = it.checkin
            load = GroupLoad.Ready
        }
    }

    /**
     * Nothing is cached until detail exists; members and checkin may still be null inside the
     * snapshot.
     */
    private fun saveSnapshot() {
        detail?.let { cache.put(Snapshot(it, members, checkin)) }
    }

    /** 拉群档案（从会话里按 id 找）+ 成员 + 签到状态 */
    fun reload(quiet: Boolean = false) {
        // A quiet reload, or one with detail already on screen, keeps the current content instead
        // of showing Loading.
        if (!quiet && detail == null) load = GroupLoad.Loading
        scope.launch {
            runCatching {
                val convs = graph.api.get("/conversations").asArr()
                // A missing list or no entry with a matching id yields null, which is treated as
                // no longer being a member.
                convs?.mapNotNull { it.asObj() }?.firstOrNull { it.l("id") == id }
            }.onSuccess { obj ->
                if (obj == null) { load = GroupLoad.NotMember; graph.screenCache.remove(cache.key) }
                else {
                    detail = parseGroupDetail(obj)
                    load = GroupLoad.Ready
                    saveSnapshot()
                    // Members and check-in are fetched only after detail is set, so their
                    // saveSnapshot calls have a detail to store.
                    loadMembers()
                    loadCheckin()
                }
            }.onFailure {
                // A failure with detail already shown is dropped, so stale content stays visible.
                if (detail == null) { error = it.userMessage(); load = GroupLoad.Failed }
            }
        }
    }

    private fun loadMembers() {
        scope.launch {
            // Fetches only the first page of up to 15 members; failures leave the previous page
            // untouched.
            runCatching { parseMemberPage(graph.api.get("/conversations/$id/members?limit=15&offset=0")) }
                .onSuccess { members = it; saveSnapshot() }
        }
    }

    private fun loadCheckin() {
        scope.launch {
            runCatching {
                // An unparsable response gives null, and the previous checkin is kept rather than
                // cleared.
                graph.api.get("/conversations/$id/checkin/me").asObj()?.let(::parseCheckin)
            }.onSuccess { checkin = it ?: checkin; saveSnapshot() }
        }
    }

    fun doCheckin(message: String? = null, done: (String) -> Unit) {
        // The busy flag drops repeated taps until the outcome is delivered and a fresh status
        // fetch has been launched.
        if (checkinBusy) return
        checkinBusy = true
        scope.launch {
            val outcome = groupCheckin(graph, id, message)
            done(outcome.text)
            loadCheckin()
            checkinBusy = false
        }
    }

    /** PATCH 群档案/设置，成功后刷新 */
    fun patch(path: String, body: JsonObject, done: (String?) -> Unit = {}) {
        scope.launch {
            // path is appended straight after the id, so "/settings" becomes
            // "/conversations/42/settings".
            runCatching { graph.api.patch("/conversations/$id$path", body) }
                .onSuccess { graph.conversations.refreshSoon(0L); reload(quiet = true); done(null) }
                .onFailure { done(it.userMessage()) }
        }
    }

    /** 消息免打扰写进我的本群设置；message_setting 跟着改，和「消息设置」一致。 */
    fun setMuted(on: Boolean, done: (String?) -> Unit) = patch(
        "/members/me/settings",
        buildJsonObject { put("do_not_disturb", on); put("message_setting", if (on) "silent" else "notify") },
        done,
    )

    /**
     * Each toggle sends a one-key object to "/settings" through setting.
     */
    fun setAllMuted(on: Boolean, done: (String?) -> Unit) = setting("all_muted", on, done)
    fun setPlusContent(on: Boolean, done: (String?) -> Unit) = setting("member_plus_content_enabled", on, done)
    fun setDiscoverable(on: Boolean, done: (String?) -> Unit) = setting("public_discoverable", on, done)
    fun setInviteLink(on: Boolean, done: (String?) -> Unit) = setting("allow_member_invite_link", on, done)
    fun setRegistry(on: Boolean, done: (String?) -> Unit) = setting("allow_member_registry", on, done)

    private fun setting(key: String, on: Boolean, done: (String?) -> Unit) =
        patch("/settings", buildJsonObject { put(key, on) }, done)

    /** 自动禁言方式轮换：开启 → 禁止文字 → 全员禁言 → 开启。未知的当前值按「开启」算。 */
    fun cycleAutoRetreat(done: (String?) -> Unit) {
        val modes = listOf("on", "text_ban", "all_ban")
        // An unknown or null mode gives index -1, coerced to 0, so the next mode is text_ban;
        // all_ban at index 2 wraps to (2+1)%3 = 0, which is on.
        val at = modes.indexOf(detail?.autoRetreatMode).coerceAtLeast(0)
        patch("/settings", buildJsonObject { put("auto_retreat_mode", modes[(at + 1) % modes.size]) }, done)
    }

    /**
     * 入群方式轮换到下一种。要答题的方式需要先有加群问题，没有问题时跳过它们；
     * 切到答题方式时关掉自动审批，和编辑加群问题时一样。
     */
    fun cycleInviteMode(d: GroupDetail, done: (String?) -> Unit) {
        // Without a join question, the list shrinks to open, approval and admin.
        val modes = listOf("open", "approval", "question", "admin", "admin_question")
            .filter { d.joinQuestion.isNotBlank() || !it.endsWith("question") }
        // A current mode missing from the list gives index -1, so the next mode is the first one,
        // open; with no question, admin at index 2 wraps to open.
        val next = modes[(modes.indexOf(d.joinMode) + 1) % modes.size]
        patch("/settings", buildJsonObject {
            put("join_mode", next)
            if (next.endsWith("question")) put("auto_approve", false)
        }, done)
    }

    /** 换群头像：上传 → 拿 URL → 写进档案 */
    fun changeAvatar(context: Context, uri: Uri, done: (String?) -> Unit) {
        scope.launch {
            runCatching {
                // The whole image is read into memory on the IO dispatcher; a null stream becomes
                // a failure.
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: error("读不到这张图片")
                // The MIME type falls back to image/jpeg, and the part is always named avatar.jpg.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "avatar.jpg", bytes.toRequestBody(mime.toMediaType()))
                    .build()
                val url = graph.api.upload("/uploads/avatar", multipart).asObj()?.s("url")
                    ?: error("上传没有返回地址")
                // Writes the uploaded URL to the profile directly rather than through patch, so
                // the refresh happens only once, in onSuccess below.
                graph.api.patch("/conversations/$id/profile", JsonObject(mapOf("avatar_url" to JsonPrimitive(url))))
            }.onSuccess { graph.conversations.refreshSoon(0L); reload(quiet = true); done(null) }
                .onFailure { done(it.userMessage()) }
        }
    }
}
