package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function3

/** 合议案件的处置回调，连同捕获的状态转交给 [sendPanelVote]。 */
class PanelVoteAction(
    private val pc: PanelCase,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val done: MutableState<String?>,
    private val ctx: JuryCtx,
    private val view: View,
    private val rules: SeniorRules,
    private val expanded: MutableState<Set<String>?>,
    private val reload: MutableIntState,
    private val reason: MutableState<String?>,
) : Function3<String, String, String, Unit> {
    /**
     * Unlike AppealVoteAction, reason here is captured state, not a call argument. Only verdict,
     * ban and notice arrive per call.
     */
    override fun invoke(verdict: String, ban: String, notice: String) = sendPanelVote(
        pc,
        scope,
        error,
        done,
        ctx,
        view,
        rules,
        expanded,
        reload,
        reason,
        verdict,
        ban,
        notice,
    )
}

/**
 * Sends a senior's vote on a panel case. A violation verdict is sent as the level picked in
 * [ban]; [reason] holds the picked category and [notice] the written reason. Success haptics,
 * notes the result in [done] and moves on by bumping [reload]; a failure shows why in [error].
 */
fun sendPanelVote(
    pc: PanelCase,
    scope: CoroutineScope,
    error: MutableState<String?>,
    done: MutableState<String?>,
    ctx: JuryCtx,
    view: View,
    rules: SeniorRules,
    expanded: MutableState<Set<String>?>,
    reload: MutableIntState,
    reason: MutableState<String?>,
    verdict: String,
    ban: String,
    notice: String,
) {
    error.value = null
    val vote = if (verdict == "violation" && ban.isNotBlank()) ban else verdict
    scope.launch {
        runCatching { ctx.api.panelVote(pc.caseId, vote, notice, reason.value) }
            .onSuccess { r ->
                Haptics.confirm(view)
                done.value = if (r.settled) "${reviewNo(pc.caseId)} 已定案。"
                else "已提交。${rules.seats} 位资深委员里 ${rules.consensusVotes} 位一致即定案。"
                expanded.value = null
                reason.value = null
                reload.intValue++
            }
            .onFailure {
                Haptics.reject(view)
                error.value = it.userMessage()
            }
    }
}
