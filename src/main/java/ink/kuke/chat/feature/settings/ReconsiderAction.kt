/*
 * Click handler that starts reconsidering one report by writing two shared Compose states.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState

internal class ReconsiderAction(
    private val report: ReportItem,
    private val error: MutableState<String?>,
    private val reconsidering: MutableState<ReportItem?>,
) : () -> Unit {
    override fun invoke() {
        // Clears any earlier error so reconsideration starts without a stale message.
        error.value = null
        reconsidering.value = report
    }
}
