package ink.kuke.chat.feature.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import kotlinx.coroutines.CoroutineScope

internal class ConversationActionCallback(
    val scope: CoroutineScope,
    val deleting: MutableState<*>,
    val menuFor: MutableState<*>,
    val group: Boolean,
    val graph: AppGraph,
    val conversation: Conversation,
    val context: Context,
) : Function0<Unit> {

    /**
     * Each call passes the same captured state objects, group flag and conversation to
     * handleConversationAction, in constructor order.
     */
    override fun invoke() {
        handleConversationAction(
            scope,
            deleting,
            menuFor,
            group,
            graph,
            conversation,
            context,
        )
    }
}
