package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function4

/** 申诉复核的处置回调，连同捕获的状态转交给 [jurySeniorAction13]。 */
class JurySeniorLambda13(
    private val review: AppealReview,
    private val scope: CoroutineScope,
    private val query: MutableState<String?>,
    private val status: MutableState<String?>,
    private val ctx: JuryCtx,
    private val view: View,
    private val loading: MutableState<Boolean>,
    private val expanded: MutableState<Set<String>?>,
    private val index: MutableIntState,
) : Function4<String, String, Int?, String, Unit> {
    /**
     * Captured fields go first, then the four call arguments, in the order jurySeniorAction13
     * declares them. Swapping two String arguments would still compile, so keep this order
     * aligned.
     */
    override fun invoke(verdict: String, reason: String, banDays: Int?, notice: String) =
        jurySeniorAction13(
            review,
            scope,
            query,
            status,
            ctx,
            view,
            loading,
            expanded,
            index,
            verdict,
            reason,
            banDays,
            notice,
        )
}
