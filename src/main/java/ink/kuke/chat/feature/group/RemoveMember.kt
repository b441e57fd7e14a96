/*
 * Deletes a member from a conversation through the API, then syncs the local list and count and
 * calls onRemoved. On failure it shows the error as a toast.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.MemberLite
import ink.kuke.chat.feature.chat.toast

internal suspend fun removeMember(
    graph: AppGraph,
    conversationId: Long,
    member: MemberLite,
    members: SnapshotStateList<MemberLite>,
    onRemoved: () -> Unit,
    total: MutableState<Int>,
    context: Context,
) {
    val result =
        runCatching { graph.api.delete("/conversations/" + conversationId + "/members/" + member.userId) }
    if (result.isSuccess) {
        // Drops every entry with that userId and lowers the total by one, never below zero.
        members.removeAll { it.userId == member.userId }
        total.value = (total.value - 1).coerceAtLeast(0)
        onRemoved()
    }
    result.exceptionOrNull()?.let { context.toast(it.userMessage()) }
}
