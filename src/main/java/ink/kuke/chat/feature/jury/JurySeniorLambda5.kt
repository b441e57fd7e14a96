package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function3

/** 合议案件的处置回调，连同捕获的状态转交给 [jurySeniorAction5]。 */
class JurySeniorLambda5(
    private val pc: PanelCase,
    private val scope: CoroutineScope,
    private val query: MutableState<String?>,
    private val status: MutableState<String?>,
    private val ctx: JuryCtx,
    private val view: View,
    private val rules: SeniorRules,
    private val expanded: MutableState<Set<String>?>,
    private val index: MutableIntState,
    private val reason: MutableState<String?>,
) : Function3<String, String, String, Unit> {
    /**
     * Unlike JurySeniorLambda13, reason here is captured state, not a call argument. Only verdict,
     * ban and notice arrive per call.
     */
    override fun invoke(verdict: String, ban: String, notice: String) = jurySeniorAction5(
        pc,
        scope,
        query,
        status,
        ctx,
        view,
        rules,
        expanded,
        index,
        reason,
        verdict,
        ban,
        notice,
    )
}
