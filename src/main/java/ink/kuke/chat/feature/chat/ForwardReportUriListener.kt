package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.model.Conversation
import kotlinx.coroutines.CoroutineScope

// Passes a picked URI, together with the captured sheet state, to the handler in ChatForwardReport.
class ForwardReportUriListener(
    private val scope: CoroutineScope,
    private val state: MutableState<String>,
    private val controller: ChatController,
    private val context: Context,
    private val list: SnapshotStateList<Conversation>,
    private val state1: MutableState<Boolean>,
) : (Uri) -> Unit {
    /**
     * The states are passed as holders, not values, so onUriPicked sees whatever they hold when
     * the URI arrives.
     */
    override fun invoke(p1: Uri) {
        onUriPicked(scope, state, controller, context, list, state1, p1)
    }
}
