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
) {
    /**
     * Owner counts as a manager too. Any other role string, including a differently cased one,
     * gives false.
     */
    val manager: Boolean get() = myRole == "owner" || myRole == "admin"
    /**
     * Read from myRole on each access, so copy(myRole = ...) updates both flags.
     */
    val owner: Boolean get() = myRole == "owner"
}
