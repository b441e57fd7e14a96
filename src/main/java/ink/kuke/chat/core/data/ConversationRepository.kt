/*
 * Keeps the conversation list in a state flow for screens to observe. refresh fetches the list
 * from the server and writes it to the screen cache, and restoreCached fills an empty list from
 * that cache. Realtime events either patch an entry in place or schedule a debounced refetch.
 * clear resets only the in-memory state, leaving the cached copy and the remembered self-chat id
 * to their own stores.
 */
package ink.kuke.chat.core.data

import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.Spark
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.realtime.RealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 会话列表的单一来源：`GET /conversations` 拉取，实时事件就地更新，列表另存到 [ScreenCache]。
 */
class ConversationRepository(
    private val api: Api,
    realtime: RealtimeClient,
    private val scope: CoroutineScope,
    private val screenCache: ScreenCache,
    private val selfChat: SelfChatStore,
    private val currentUserId: () -> Long?,
) {
    /**
     * Shared by the decode in refresh and by both cache calls, so the cached JSON has the same
     * shape as the server list.
     */
    private val serializer = ListSerializer(Conversation.serializer())
    private val cacheKey = "conversations"

    /**
     * Holds the server order after each refresh; applyMessage then moves the touched conversation
     * to index 0.
     */
    private val _items = MutableStateFlow<List<Conversation>>(emptyList())
    val items: StateFlow<List<Conversation>> = _items.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    /** 是否已拿到过一次列表（服务端或缓存）。 */
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /** 当前前台打开的会话；聊天页进出时设置，通知据此跳过。 */
    @Volatile var visibleConversationId: Long? = null

    /**
     * Holds only the latest refreshSoon job, because each call cancels the previous one.
     */
    private var pending: Job? = null

    init {
        scope.launch {
            realtime.events.collect { ev ->
                when {
                    ev.type == "message.created" -> {
                        val m = runCatching { kcJson.decodeFromJsonElement(Message.serializer(), ev.data) }.getOrNull()
                        // A message that fails to decode, or that belongs to a conversation not
                        // yet in the list, cannot be placed, so the whole list is refetched
                        // instead.
                        if (m == null || find(m.conversationId) == null) refreshSoon() else applyMessage(m)
                    }
                    ev.type.startsWith("conversation.") || ev.type.startsWith("group.") -> refreshSoon()
                }
            }
        }
    }

    /**
     * On failure the Result carries the error, and the list, the loaded flag and the cache stay as
     * they were.
     */
    suspend fun refresh(): Result<List<Conversation>> = runCatching {
        kcJson.decodeFromJsonElement(serializer, api.get("/conversations"))
    }.onSuccess { list ->
        _items.value = list
        _loaded.value = true
        list.firstOrNull { it.isSelf }?.let { selfChat.remember(it.id) }
        screenCache.put(cacheKey, list, serializer)
    }

    /** 合并短时间内的多次刷新请求，[delayMs] 后拉取一次。 */
    fun refreshSoon(delayMs: Long = 500L) {
        // Example: three events 100 ms apart leave only the last job alive, so one GET runs 500 ms
        // after the third. Cancelling also stops a refresh whose delay has already passed.
        pending?.cancel()
        pending = scope.launch {
            delay(delayMs)
            refresh()
        }
    }

    /** 列表为空时先用缓存顶上。 */
    fun restoreCached() {
        if (_items.value.isNotEmpty()) return
        screenCache.get(cacheKey, serializer)?.let {
            _items.value = it
            _loaded.value = true
        }
    }

    fun find(id: Long): Conversation? = _items.value.firstOrNull { it.id == id }

    /**
     * Falls back to the stored self-chat id when the id is not in the list, such as before the
     * first load or after clear.
     */
    fun isSelf(id: Long): Boolean = find(id)?.isSelf ?: (selfChat.conversationId == id)

    fun applySpark(conversationId: Long, spark: Spark) {
        _items.update { list -> list.map { if (it.id == conversationId) it.copy(spark = spark) else it } }
    }

    /** 本地清零未读，并告诉服务端读到了 [messageId]。 */
    fun markRead(conversationId: Long, messageId: Long) {
        // The unread count drops at once; a failed POST is swallowed and the count is not
        // restored.
        _items.update { list -> list.map { if (it.id == conversationId) it.copy(unreadCount = 0) else it } }
        scope.launch {
            runCatching { api.post("/conversations/$conversationId/read", buildJsonObject { put("message_id", messageId) }) }
        }
    }

    private fun applyMessage(m: Message) {
        val mine = m.senderId != null && m.senderId == currentUserId()
        _items.update { list ->
            val hit = list.firstOrNull { it.id == m.conversationId } ?: return@update list
            // Example: with unread 2, a message from someone else in a conversation not on screen
            // gives 3; an own message, or one in the open conversation, keeps 2.
            val unread = if (mine || visibleConversationId == m.conversationId) hit.unreadCount else hit.unreadCount + 1
            // A blank createdAt keeps the previous updatedAt.
            listOf(hit.copy(lastMessage = m, unreadCount = unread, updatedAt = m.createdAt.ifBlank { hit.updatedAt })) +
                list.filter { it.id != m.conversationId }
        }
    }

    fun clear() {
        pending?.cancel()
        _items.value = emptyList()
        _loaded.value = false
        visibleConversationId = null
    }
}
