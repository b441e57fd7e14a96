package ink.kuke.chat.feature.groupplus

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Binds refreshQuote into a callback. Its writes to the shared state holders show up in the
 * caller.
 */
private class RefreshBalanceAction(
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val api: GroupPlusApi,
    private val shortfall: MutableState<Long?>,
    private val notice: MutableState<Pair<NoteTone, String>?>,
    private val attempt: MutableIntState,
) : () -> Unit {
    override fun invoke() = refreshQuote(scope, refreshing, api, shortfall, notice, attempt)
}
