/*
 * Marks a member as pending removal by storing it in shared state; nothing is removed here.
 */
package ink.kuke.chat.feature.group

import androidx.compose.runtime.MutableState
import ink.kuke.chat.feature.chat.MemberLite

/** 将该成员置为待移除。 */
internal class RemoveMemberAction(
    private val member: MemberLite,
    private val removing: MutableState<MemberLite?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = member
    }
}
