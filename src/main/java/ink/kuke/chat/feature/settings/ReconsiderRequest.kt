/*
 * Posts the user's reconsideration text for one report. On success it clears the prompt state,
 * shows a toast and reloads the report list; on failure it stores a user-facing error message.
 * busy stays true for the whole call.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 提交复议申请：POST /reports/me/{report_id}/reconsider。
 */
private class ReconsiderRequest(
	private val busy: MutableState<Boolean>,
	private val graph: ink.kuke.chat.core.AppGraph,
	private val report: ReportItem,
	private val text: String,
	private val toast: ToastState,
	private val scope: kotlinx.coroutines.CoroutineScope,
	private val loader: Loader<List<ReportItem>>,
	private val reconsidering: MutableState<ReportItem?>,
	private val error: MutableState<String?>,
) {
	suspend operator fun invoke() {
		busy.value = true
		kotlin.runCatching {
			graph.api.post(
				"/reports/me/${report.id}/reconsider",
				buildJsonObject { put("text", text) },
			)
		}.onSuccess {
			reconsidering.value = null
			toast.show("已提交复议申请", scope)
			loader.load()
		}.onFailure {
			// runCatching also catches cancellation, so it is rethrown here, and busy is reset
			// first because the rethrow skips the reset at the end.
			if (it is kotlinx.coroutines.CancellationException) {
				busy.value = false
				throw it
			}
			error.value = it.userMessage()
		}
		busy.value = false
	}
}
