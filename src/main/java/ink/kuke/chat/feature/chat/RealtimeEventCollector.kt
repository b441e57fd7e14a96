/*
 * Applies each realtime event to the chat controller's state by switching on the event type
 * string. Events that carry a conversation id are dropped unless it matches the controller's
 * conversationId. A missing or malformed field ends handling of that event, because return here
 * exits emit. Message changes go through update and upsert, while pokes, typing and red packets
 * feed their own controller state.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Reaction
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** 把实时事件流收集到同一个控制器实例上。 */
internal class RealtimeEventCollector(
    private val controller: ChatController,
    private val scope: CoroutineScope,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent): Unit = with(controller) {
        val data = value.data
        // Event types not listed here are ignored.
        when (value.type) {
            "message.created" -> decode(data)?.let { created ->
                if (created.conversationId == conversationId) {
                    // A new message clears its sender's typing indicator before it is confirmed in
                    // the outbox and merged into the list.
                    created.senderId?.let { clearTyping(it) }
                    outbox.confirm(created)
                    upsert(created)
                    persist()
                    noteMention(created)
                    // When inContext, the read position is reported through graph.conversations
                    // with the new message id; otherwise the controller's own markRead runs.
                    if (inContext) graph.conversations.markRead(conversationId, created.id) else markRead()
                    // 别人发的红包：刷新待领红包。
                    if (created.type == "red_packet" && created.senderId != myId) {
                        refreshPendingRedPackets()
                    }
                }
            }
            "message.recalled" -> decode(data)?.let { recalled ->
                if (recalled.conversationId == conversationId) {
                    // Keeps the existing recalledAt when the event carries none; unread mentions
                    // pointing at the recalled message are then dropped.
                    update(recalled.id) { it.copy(recalledAt = recalled.recalledAt ?: it.recalledAt) }
                    unreadMentions.removeAll { mention -> mention.messageId == recalled.id }
                }
            }
            "conversation.member.poked" -> {
                val conversation = data["conversation_id"]?.jsonPrimitive?.longOrNull ?: return
                if (conversation != conversationId) return
                val target = data["user_id"]?.jsonPrimitive?.longOrNull ?: return
                // Bumping the token makes each poke a distinct PokeEvent, so poking the same user
                // twice still changes poked.value.
                pokeToken += 1
                poked.value = ChatController.PokeEvent(target, pokeToken)
            }
            "message.reaction.updated" -> {
                val messageId = data["message_id"]?.jsonPrimitive?.longOrNull ?: return
                val arr = data["reactions"] as? JsonArray ?: return
                // A reaction list that fails to decode drops the event without touching local
                // state.
                val list = runCatching { kcJson.decodeFromJsonElement(ListSerializer(Reaction.serializer()), arr) }
                    .getOrElse { return }
                update(messageId) { it.copy(reactions = mergeMine(it.reactions, list)) }
            }
            "conversation.typing" -> {
                val conversation = data["conversation_id"]?.jsonPrimitive?.longOrNull ?: return
                if (conversation != conversationId) return
                val userId = data["user_id"]?.jsonPrimitive?.longOrNull ?: return
                // Your own typing events are skipped, but while myId is null every typing event is
                // shown.
                if (myId == null || userId != myId) {
                    // A missing or blank name falls back to a label built from the id, e.g. user
                    // 42 becomes 用户 42.
                    val name = data["name"]?.jsonPrimitive?.contentOrNull
                        ?.takeIf { it.isNotBlank() } ?: "用户 $userId"
                    showTyping(userId, name)
                }
            }
            "message.featured.updated" -> {
                val messageId = data["message_id"]?.jsonPrimitive?.longOrNull ?: return
                // Only the exact text true counts as featured; a missing field or any other value
                // clears the flag.
                val featured = data["featured"]?.jsonPrimitive?.contentOrNull == "true"
                update(messageId) { it.copy(featured = featured) }
            }
            "poll.updated" -> {
                val conversation = data["conversation_id"]?.jsonPrimitive?.longOrNull ?: return
                if (conversation != conversationId) return
                val messageId = data["message_id"]?.jsonPrimitive?.longOrNull ?: return
                patchPoll(messageId, data)
            }
            "red_packet.updated" -> {
                val conversation = data["conversation_id"]?.jsonPrimitive?.longOrNull ?: return
                if (conversation != conversationId) return
                val packetId = data["id"]?.jsonPrimitive?.longOrNull ?: return
                // 无论本地是否已有该红包，都先刷新一次待领红包。
                refreshPendingRedPackets()
                // A packet not held in redPackets stops here, after the refresh.
                val current = redPackets[packetId] ?: return
                // Fields absent from the event keep the packet's current claimedCount and status.
                val claimedCount = data["claimed_count"]?.jsonPrimitive?.intOrNull
                    ?: current.claimedCount
                val status = data["status"]?.jsonPrimitive?.contentOrNull ?: current.status
                redPackets[packetId] = current.copy(
                    claimedCount = claimedCount,
                    status = status,
                )
            }
        }
    }
}
