package ink.kuke.chat.feature.contacts

import android.content.Context
import android.content.SharedPreferences
import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 进程级共享的待处理请求池 —— 好友请求、群加入申请。
 *
 * 角标规则:信封带 newCount → 角标 = unread 计数;否则 → 角标 = id 不在
 * 本地已读名单中的条数。已读名单按账号持久化(键 u{uid})。
 */
object PendingRequests {

    // null = 未知(未登录/未拉取/切换账号)。
    private val _items = MutableStateFlow<List<UnifiedNotification>?>(null)
    val items: StateFlow<List<UnifiedNotification>?> = _items.asStateFlow()

    private val _badge = MutableStateFlow(0)
    val badge: StateFlow<Int> = _badge.asStateFlow()

    private var seenIds: MutableSet<String> = mutableSetOf()
    private var ownerId: Long? = null
    private var prefsContext: Context? = null
    /** 最近一次拉取的信封是否带 newCount —— recount 据此选 unread/id 角标规则。 */
    private var serverSeen = false

    fun isRequest(n: UnifiedNotification): Boolean =
        n.pending && (n.friendRequestId != null || n.groupJoinRequestId != null)

    suspend fun refresh(graph: AppGraph) {
        val uid = graph.session.session.value?.user?.id
        // A changed uid, including a switch to or from null, drops the previous account's items,
        // badge and seen list before fetching.
        if (uid != ownerId) {
            ownerId = uid
            _items.value = null
            _badge.value = 0
            prefsContext = graph.appContext
            seenIds = loadSeen(graph.appContext, uid).toMutableSet()
        }
        // A failed fetch is swallowed, so the current items and badge stay unchanged.
        runCatching { SocialApi(graph.api).notifications(100) }
            .onSuccess { list ->
                // 拉取期间若已切换账号,丢弃结果
                if (ownerId == uid) apply(list)
            }
    }

    fun apply(list: NotificationList) {
        // This picks the badge rule for recount: with newCount it counts unread flags, otherwise
        // it counts ids missing from seenIds.
        serverSeen = list.newCount != null
        _items.value = list.items.filter(::isRequest)
        recount()
    }

    private fun recount() {
        val payload = _items.value.orEmpty()
        _badge.value = if (serverSeen) {
            payload.count { it.unread }   // 服务器未读
        } else {
            payload.count { it.id !in seenIds }   // 本地已读名单
        }
    }

    /** 清空角标,记下已读 id,并通知服务器已读。 */
    suspend fun markSeen(graph: AppGraph) {
        val payload = _items.value.orEmpty()
        seenIds.addAll(payload.map { it.id })
        saveSeen(graph.appContext, ownerId, seenIds)
        // Items are flagged read locally as well, so a later recount under the unread rule stays
        // at zero before the server catches up.
        _items.value = payload.map { it.copy(unread = false) }
        _badge.value = 0
        // A failure here is ignored; the saved seen ids still keep the badge at zero under the id
        // rule.
        runCatching { SocialApi(graph.api).markNotificationsSeen() }
    }

    /** 乐观移除:立刻从列表中去掉,不等下一轮拉取。 */
    fun remove(id: String) {
        _items.update { list -> list?.filter { it.id != id } }
        recount()
    }

    /** 回到「未知」状态并清空本地已读名单。 */
    fun clear() {
        // Resetting ownerId forces the next refresh to reload the seen list, even for the same
        // account.
        ownerId = null
        _items.value = null
        _badge.value = 0
        seenIds = mutableSetOf()
    }

    // —— 已读 id 持久化(每账号一键)——

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("notification_seen", Context.MODE_PRIVATE)

    private fun loadSeen(context: Context, uid: Long?): Set<String> =
        uid?.let { prefs(context).getStringSet("u$it", emptySet()) } ?: emptySet()

    private fun saveSeen(context: Context, uid: Long?, ids: Set<String>) {
        if (uid == null) return
        // Only 500 ids are stored per account, and a null uid saves nothing.
        prefs(context).edit().putStringSet("u$uid", ids.toList().takeLast(500).toSet()).apply()
    }
}
