/*
 * Wraps one purchase submission as a no-argument callback. Inputs are captured at construction,
 * including the state holders for busy, reason, notice, attempt, shortfall, quoted and visible.
 * Each invocation hands them to purchaseSubmit, so its writes appear in the composable that owns
 * those holders.
 */
package ink.kuke.chat.feature.groupplus

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * quote and intent are fixed values per instance, so a different quote or tier choice requires
 * building a new action.
 */
private class PurchaseSubmitAction(
    private val quote: PlusQuote?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val reason: MutableState<String?>,
    private val notice: MutableState<Pair<NoteTone, String>?>,
    private val api: GroupPlusApi,
    private val conversationId: Long,
    private val intent: PurchaseIntent,
    private val view: View,
    private val onCommitted: (PlusInfo, Long) -> Unit,
    private val attempt: MutableIntState,
    private val shortfall: MutableState<Long?>,
    private val quoted: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call reuses the same holders, so repeated taps share one busy flag and one attempt
     * counter rather than each starting fresh.
     */
    override fun invoke() = purchaseSubmit(
        quote = quote,
        scope = scope,
        busy = busy,
        reason = reason,
        notice = notice,
        api = api,
        conversationId = conversationId,
        intent = intent,
        view = view,
        onCommitted = onCommitted,
        attempt = attempt,
        shortfall = shortfall,
        quoted = quoted,
        visible = visible,
    )
}
