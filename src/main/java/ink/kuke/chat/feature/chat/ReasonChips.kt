/*
 * Renders the report reasons as chips inside a flow row and keeps the single selected reason in
 * one shared string state.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// One selectable chip per report reason; tapping a chip makes it the selected reason.
internal class ReasonChips(
    private val reasons: MutableState<List<Pair<String, Boolean>>>,
    private val reason: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        for (r in reasons.value) {
            val label = r.first
            // Only the label is compared; the Boolean in each pair is not read here, so selection
            // comes from reason alone.
            val sel = reasonSelected(reason) == label
            Chip(label, sel) { setReasonSelected(reason, label) }
        }
    }
}

/** 当前选中的举报理由。 */
internal fun reasonSelected(reason: MutableState<String>): String = reason.value

internal fun setReasonSelected(reason: MutableState<String>, label: String) {
    reason.value = label
}
