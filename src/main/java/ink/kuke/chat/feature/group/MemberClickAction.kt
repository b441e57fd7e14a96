/*
 * Adapts one member row into a no-argument click callback that hands the member's userId to
 * exactly one of two handlers.
 */
package ink.kuke.chat.feature.group

import ink.kuke.chat.feature.chat.MemberLite

/**
 * 整行点击：机器人成员触发 [openBot]，其余走 [onMemberClick]。
 */
private class MemberClickAction(
    private val member: MemberLite,
    private val openBot: (Long) -> Unit,
    private val onMemberClick: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        (if (member.isBot) openBot else onMemberClick)(member.userId)
    }
}
