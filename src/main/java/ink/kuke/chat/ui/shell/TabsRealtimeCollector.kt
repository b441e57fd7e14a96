/*
 * Passes realtime events from a flow to the contacts pending-request state by matching event type
 * strings.
 */
package ink.kuke.chat.ui.shell

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.realtime.RealtimeEvent
import ink.kuke.chat.feature.contacts.PendingRequests
import kotlinx.coroutines.flow.FlowCollector

/**
 * Realtime events seen by the tabs: friend and group request changes refresh the pending requests.
 */
internal class TabsRealtimeCollector(private val graph: AppGraph) : FlowCollector<RealtimeEvent> {

    /**
     * Every other event type is ignored. Prefix matching means new subtypes under these prefixes
     * also trigger a refresh.
     */
    override suspend fun emit(event: RealtimeEvent) {
        when {
            // Both the dotted and underscored friend request prefixes are matched.
            event.type == "notification.seen" ||
                event.type == "friend.request.ignored" ||
                event.type.startsWith("friend_request.") ||
                event.type.startsWith("friend.request") ||
                event.type.startsWith("group.join_request") ->
                PendingRequests.refresh(graph)
        }
    }
}
