package ink.kuke.chat.feature.chat

/** 群成员（最小子集）。 */
data class MemberLite(
    val userId: Long,
    val name: String,
    val username: String,
    val avatarUrl: String?,
    val role: String,
    val title: String?,
    /** 群昵称——空串/缺省表示未设置。 */
    val groupNickname: String?,
    val muted: Boolean,
    /** 群等级，可能缺省。 */
    val level: Int?,
    val isBot: Boolean,
    /** False marks the member as 历史 in the members page. Missing counts as true. */
    val informed: Boolean = true,
    /** For an employee bot, the id it was made from; null otherwise. */
    val agentOriginId: Long? = null,
    /** An employee account (员工). */
    val isAgent: Boolean = false,
) {
    /**
     * Exact, case-sensitive matches; any other role, including the default "member", is neither.
     */
    val isOwner get() = role == "owner"
    val isAdmin get() = role == "admin"
}
