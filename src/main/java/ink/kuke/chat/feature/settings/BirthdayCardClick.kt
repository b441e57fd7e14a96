package ink.kuke.chat.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/** No-argument click handler that forwards the captured card state to birthdayCardTap. */
private class BirthdayCardClick(
    private val rowScope: RowScope,
    private val toast: ToastState,
    private val scope: CoroutineScope,
    private val yearState: MutableState<Int?>, private val monthState: MutableState<Int?>,
    private val dayState: MutableState<Int?>, private val showYearState: MutableState<Boolean>,
    private val graph: AppGraph,
    private val busyState: MutableState<Boolean>,
    private val loader: Loader<JsonElement?>,
) : () -> Unit {
    override fun invoke() {
        // Passes the MutableState holders rather than their values, so birthdayCardTap sees the
        // date and flags as they are at tap time, not when this object is built.
        rowScope.birthdayCardTap(
            toast = toast, scope = scope,
            yearState = yearState, monthState = monthState, dayState = dayState,
            showYearState = showYearState, graph = graph,
            busyState = busyState, loader = loader,
        )
    }
}
