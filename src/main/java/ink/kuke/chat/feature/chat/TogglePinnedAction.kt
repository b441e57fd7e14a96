/*
 * Invoking it asks patchSettings to flip the conversation's pinned flag, passing the scope, graph
 * and context through unchanged.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class TogglePinnedAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val context: Context,
    private val conversation: Conversation,
) : Function0<Unit> {

    override fun invoke() {
        // The payload comes from the conversation captured at construction: pinned false sends
        // {"pinned": true}, and pinned true sends {"pinned": false}.
        patchSettings(
            scope,
            graph,
            context,
            conversation,
            buildJsonObject { put("pinned", !conversation.pinned) },
        )
    }
}
