/*
 * Invoking it asks setMessageSetting to switch the conversation's message setting, choosing the
 * value from its quiet flag.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import kotlinx.coroutines.CoroutineScope

internal class ToggleQuietAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val context: Context,
    private val conversation: Conversation,
) : Function0<Unit> {

    override fun invoke() {
        // A quiet conversation gets "notify" and any other conversation gets "silent", read from
        // the snapshot captured at construction.
        setMessageSetting(
            scope,
            graph,
            context,
            conversation,
            if (conversation.quiet) "notify" else "silent",
        )
    }
}
