package ink.kuke.chat.core.model

/** 会话成员：成员行里 `role` 字段的取值。其它取值（含缺省的 "member"）都算普通成员。 */
object ConversationMember {
    const val ROLE_OWNER = "owner"
    const val ROLE_ADMIN = "admin"
}
