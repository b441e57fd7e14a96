package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function4

/** 申诉复核的处置回调，连同捕获的状态转交给 [sendAppealVote]。 */
class AppealVoteAction(
    private val review: AppealReview,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val done: MutableState<String?>,
    private val ctx: JuryCtx,
    private val view: View,
    private val loading: MutableState<Boolean>,
    private val expanded: MutableState<Set<String>?>,
    private val reload: MutableIntState,
) : Function4<String, String, Int?, String, Unit> {
    /**
     * Captured fields go first, then the four call arguments, in the order sendAppealVote
     * declares them. Swapping two String arguments would still compile, so keep this order
     * aligned.
     */
    override fun invoke(vote: String, note: String, level: Int?, category: String) =
        sendAppealVote(
            review,
            scope,
            error,
            done,
            ctx,
            view,
            loading,
            expanded,
            reload,
            vote,
            note,
            level,
            category,
        )
}

/**
 * Sends a senior's vote on an appeal review ([vote], an optional [note], [level] and [category]).
 * Success haptics, notes the outcome in [done], closes the expanded parts and moves on to the
 * next review by bumping [reload]; a failure shows the reason in [error].
 */
fun sendAppealVote(
    review: AppealReview,
    scope: CoroutineScope,
    error: MutableState<String?>,
    done: MutableState<String?>,
    ctx: JuryCtx,
    view: View,
    loading: MutableState<Boolean>,
    expanded: MutableState<Set<String>?>,
    reload: MutableIntState,
    vote: String,
    note: String,
    level: Int?,
    category: String,
) {
    error.value = null
    scope.launch {
        runCatching { ctx.api.appealVote(review.reviewId, vote, note, level, category) }
            .onSuccess { r ->
                Haptics.confirm(view)
                done.value = if (r.settled) "复审 #${r.reviewId} 有了结果：${appealVoteLabel(r.outcome, review.reconsider)}"
                else "已提交，等待其他委员"
                expanded.value = null
                loading.value = true
                reload.intValue++
            }
            .onFailure {
                Haptics.reject(view)
                error.value = it.userMessage()
            }
    }
}
