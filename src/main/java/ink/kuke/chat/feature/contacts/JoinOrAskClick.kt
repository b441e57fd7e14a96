/*
 * Click handler for a group's join action. It either opens the answer dialog or passes its busy
 * flag, per-group result map, graph and pending-id set to join.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ink.kuke.chat.core.AppGraph

import kotlinx.coroutines.CoroutineScope

class JoinOrAskClick(
        private val group: GroupInfo,
        private val answerText: MutableState<String>,
        private val answerFor: MutableState<GroupInfo?>,
        private val scope: CoroutineScope,
        private val working: MutableState<Boolean>,
        private val social: SocialApi,
        private val groupResult: SnapshotStateMap<Long, String>,
        private val graph: AppGraph,
        private val pendingGroupIds: MutableState<Set<Long>>
) : () -> Unit {
override fun invoke() {
    // Groups that ask a join question open the answer dialog instead of joining directly
    if (group.needsApproval && !group.joinQuestion.isNullOrBlank()) {
        // The old answer is cleared before answerFor is set, so the dialog opens empty.
        answerText.value = ""
        answerFor.value = group
    } else join(scope, working, social, groupResult, graph, pendingGroupIds, group)
}
}
