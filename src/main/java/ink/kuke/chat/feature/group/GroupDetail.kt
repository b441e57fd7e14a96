/*
 * Holds one group's settings together with the current user's own settings in that group, as
 * immutable data classes. Every field after pendingRequests has a default, so callers may leave
 * those fields out. The manager and owner flags are computed from myRole on every read and are not
 * stored, so copy() with a new role changes them too.
 */
package ink.kuke.chat.feature.group

/**
 * 当前用户视角下的群详情：既有群设置，也有我自己在本群的设置。
 */
data class GroupDetail(
    val id: Long,
    val title: String,
    val avatarUrl: String?,
    val description: String,
    val category: String?,
    val allMuted: Boolean,
    val rateLimit: Int,
    val joinMode: String,
    val autoApprove: Boolean,
    val joinQuestion: String,
    val levelTitlesEnabled: Boolean,
    val levelTitles: List<Pair<Int, String>>,
    val memberCount: Int,
    /** 我的角色，[manager] 和 [owner] 由它推出。 */
    val myRole: String,
    val myNickname: String,
    val myRemark: String,
    val pinned: Boolean,
    val doNotDisturb: Boolean,
    val messageSetting: String,
    val pendingRequests: Int,
    val tasksEnabled: Boolean = false,
    val taskCreationPermission: String = "members",
    val typingIndicator: String = "auto",
    val createdAt: String? = null,
    /** 群聊文档的页 id；没有文档时为 null。 */
    val docPageId: Long? = null,
    val memberPlusContentEnabled: Boolean = false,
    val publicDiscoverable: Boolean = false,
    val allowMemberInviteLink: Boolean = false,
    /** 长时间无发言自动禁言的方式："text_ban" / "all_ban"，其它值按开启显示。 */
    val autoRetreatMode: String? = null,
    /** 管理员的用户 id。 */
    val admins: List<Long> = emptyList(),
    val solitaire: GroupSolitaire? = null,
    val allowMemberRegistry: Boolean = false,
) {
    /**
     * Exact, case-sensitive match, so "owner" and "admin" give true, and any other string, such as
     * "member" or "", gives false.
     */
    val manager: Boolean get() = myRole == "owner" || myRole == "admin"
    /**
     * Whenever this is true, manager is true as well.
     */
    val owner: Boolean get() = myRole == "owner"
}

/** 群接龙设置：是否开启，以及接龙的名字。 */
data class GroupSolitaire(val enabled: Boolean, val name: String?)
