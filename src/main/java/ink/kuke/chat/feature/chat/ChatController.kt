/*
 * Holds the observable state of one open conversation screen and performs every user action on it:
 * paging history, jumping to a quoted message, sending through the conversation outbox, reactions,
 * polls, red packets, @-mention tracking, typing hints and multi-select. The constructor shows
 * cached messages at once, and `start()` then fetches the newest page, collects realtime events
 * and re-syncs after reconnects; `stop()` detaches the outbox listener and the
 * visible-conversation mark. All list changes go through `upsert`/`insert`, which keep `messages`
 * in ascending id order with unique ids. `generation` lets a fetch drop its result if the list was
 * replaced while it ran. A non-null `contextEdgeId` marks a positioned window: live messages newer
 * than its edge are not appended, and the disk cache is not overwritten.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.SelfDevice
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.Reaction
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.messagePreview
import ink.kuke.chat.feature.groupfiles.PickedFile
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import ink.kuke.chat.feature.selfchat.transferOf
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One instance per open conversation. Every background job is launched in `scope`, so cancelling
 * that scope also ends the realtime and reconnect collectors, pending timers and in-flight
 * requests.
 */
class ChatController(
    val graph: AppGraph,
    val conversationId: Long,
    private val scope: CoroutineScope,
) {

    companion object {
        /**
         * Number of messages requested on each side of a jump target. `jumpTo` also compares the
         * returned counts with this value to decide whether the window reaches the oldest or the
         * newest end.
         */
        const val CONTEXT_SIDE = 25
        /**
         * `sendImages` keeps only the first 9 URIs and drops the rest without telling the user.
         */
        const val MAX_IMAGES = 9
        /**
         * Page size for every history fetch. A page shorter than this means the fetch hit the end
         * of the history on that side.
         */
        const val PAGE = 50
    }

    /**
     * Ordered by ascending message id with no duplicate ids. `loadOlder` prepends a page in the
     * order the server returns it, and every other addition goes through `insert`.
     */
    val messages = mutableStateListOf<Message>()
    val loadingOlder = mutableStateOf(false)
    val reachedStart = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
    val quote = mutableStateOf<QuoteDraft?>(null)
    val outbox: ConversationOutbox = Outbox.of(graph, conversationId)
    /**
     * Maps user id to display name for the "is typing" line. Each entry removes itself after 5
     * seconds unless `showTyping` refreshes it.
     */
    val typing = mutableStateMapOf<Long, String>()
    private val typingExpiry = LinkedHashMap<Long, Job>()
    /**
     * Wall-clock millis of the last typing signal sent. `notifyTyping` uses it to throttle.
     */
    private var lastTypingSentAt = 0L

    /** token bumps on every poke so observers re-fire on repeated pokes. */
    data class PokeEvent(val userId: Long, val token: Int)
    val poked = mutableStateOf<PokeEvent?>(null)
    internal var pokeToken = 0
    val selecting = mutableStateOf(false)
    /**
     * Ids of the messages picked in multi-select, kept in the order they were picked.
     */
    val selected = mutableStateListOf<Long>()
    // 未读起点（"以下是新消息"）：只在进聊天那次采一次快照，之后不跟随刷新，保证分隔线不会跳。
    val newDividerId = mutableStateOf<Long?>(null)
    /**
     * Captured once at construction and never updated. It is 0 when the conversation is not in the
     * conversation list.
     */
    private val unreadAtEntry = graph.conversations.find(conversationId)?.unreadCount ?: 0
    /**
     * Set by the first successful `loadLatest`, so the divider and the entry-time mention scan run
     * at most once per controller.
     */
    private var dividerDone = false

    /**
     * Red packet details by packet id. `RedPacketSource` and `claimRedPacket` fill it.
     */
    val redPackets = mutableStateMapOf<Long, RedPacketState>()
    /**
     * Ids whose load is still running. They stop `loadRedPacket` from starting a duplicate request
     * unless forced.
     */
    private val redPacketLoading = LinkedHashSet<Long>()

    /** 要插进输入框的文本（机器人 input 按钮等），由页面消费后清空。 */
    val insertRequest = mutableStateOf<String?>(null)

    /** 群内 @成员：UI 选定人后写入这里，页面消费后插入输入框。 */
    val mentionRequest = mutableStateOf<Pair<Long, String>?>(null)

    /** 机器人指令表：懒加载一次，缓存给输入框的 “/” 查询用。 */
    val botCommands = mutableStateOf<List<BotCommand>?>(null)

    /** 一次性提示（如转发成功、转临时文件提醒），页面消费后显示。 */
    val notice = mutableStateOf<String?>(null)

    /** 非空 = 正在定位消息，窗口未滚到底部；收到实时消息时不接，避免把"最新页"混进去。 */
    val contextEdgeId = mutableStateOf<Long?>(null)

    /** 加载更新一侧消息的进行中标记，防止重复请求。 */
    val loadingNewer = mutableStateOf(false)

    /** 首页加载结束（成功/失败都算）。页面靠它区分"还在拉"和"拉完还是空"。 */
    val initialLoaded = mutableStateOf(false)

    /** 未领取的群红包（横幅用），领掉自动移除。 */
    val pendingRedPackets = mutableStateListOf<PendingRedPacket>()
    /**
     * Switched off for good after a 404/405 reply. From then on, `refreshPendingRedPackets` does
     * nothing for the rest of this controller's life.
     */
    internal var pendingSupported = true

    /** 群@消息未读：到我的（含@全体）。 */
    val unreadMentions = mutableStateListOf<MentionItem>()
    /**
     * Same one-way switch as `pendingSupported`, but for the unread-mentions endpoint.
     */
    private var mentionsSupported = true

    /**
     * Runs before `start()`, so the screen can draw cached messages while the network fetch is
     * still pending.
     */
    init {
        // 先把缓存的消息铺出来，网络刷新由 start() 接力。
        messages.addAll(graph.messageCache.get(conversationId))
    }

    /**
     * Null when there is no session. In that case, optimistic rows carry no sender id and
     * `noteMention` receives null as the current user.
     */
    val myId: Long?
        get() = graph.session.session.value?.user?.id

    /**
     * The user's own conversation. It skips red packets and mentions, and `quoteMessage` labels
     * messages from the other device differently here.
     */
    val isSelf: Boolean get() = graph.conversations.isSelf(conversationId)

    /** 正定位在消息窗口里。 */
    val inContext: Boolean get() = contextEdgeId.value != null

    /**
     * Kept so that calling `start()` again cancels the previous realtime collector instead of
     * stacking a second one.
     */
    private var listener: Job? = null
    /**
     * Same as `listener`, for the reconnect collector.
     */
    private var reconnectJob: Job? = null
    /**
     * The running pending-red-packet request. A new refresh cancels it, which debounces bursts of
     * refreshes.
     */
    private var pendingJob: Job? = null
    /**
     * The single timer that removes the earliest-expiring pending red packet.
     */
    private var pendingExpiryJob: Job? = null

    /**
     * Bumps when an operation (paging older/newer, re-positioning) makes in-flight loads
     * stale. A load only commits its `messages` mutation if the generation is still
     * current — otherwise it fetched data computed against a `messages` state that's
     * since been replaced.
     */
    private var generation = 0

    /**
     * Attached to the shared outbox in `start()`. A confirmed send replaces or inserts its row and
     * is persisted; `has` lets the outbox check whether the server message is already in the list.
     */
    private val outboxListener = object : ConversationOutbox.Listener {
        override fun onConfirmed(message: Message) {
            upsert(message)
            persist()
            // 正定位在旧消息时不清未读。
            if (!inContext) markRead()
        }
        override fun onFailed(reason: String) { error.value = reason }
        override fun has(messageId: Long) = messages.any { it.id == messageId }
    }

    /**
     * Incremented on every quote, even a repeat of the same message, so the page can react, for
     * example by focusing the input, each time.
     */
    val quoteRequests = mutableIntStateOf(0)

    /**
     * Starts the mention load first and passes its job to `loadLatest`, so the read mark waits for
     * the unread @ list. Pending red packets are fetched with no delay.
     */
    fun start() {
        val mentionsLoad = scope.launch { loadUnreadMentions() }
        scope.launch {
            loadLatest(mentionsLoad)
            // 不论成败都算"拉过了"——用户得先看到空态回退/点重试，不能卡在 spinner。
            initialLoaded.value = true
        }
        refreshPendingRedPackets(0)
        // Tells the conversation store which conversation is on screen. `stop()` clears this only
        // if it still points here.
        graph.conversations.visibleConversationId = conversationId
        outbox.listener = outboxListener
        // 重新开始监听前先取消旧的监听。
        listener?.cancel()
        // Collects every realtime event but reacts only to `message.created`. `accept` then drops
        // payloads that belong to other conversations.
        listener = scope.launch {
            graph.realtime.events.collect { event ->
                // 同会话的新消息解码后入列。
                if (event.type == "message.created") {
                    // `accept` goes through `upsert`, so while a window is positioned, new live
                    // messages past its edge are ignored.
                    accept(event.data)
                    if (!inContext) markRead()
                }
            }
        }
        // 网络恢复后补拉断线期间的消息。
        reconnectJob?.cancel()
        // On reconnect, compares the newest page with the list and inserts unseen ids. Only the
        // newest `PAGE` messages are compared, and any failure is swallowed.
        reconnectJob = scope.launch {
            graph.realtime.reconnected.collect {
                // An empty list means the initial load has not landed yet, and `loadLatest` covers
                // it.
                if (messages.isEmpty()) return@collect
                runCatching {
                    val recent = fetch(null)
                    var advanced = false
                    for (m in recent) {
                        if (messages.none { it.id == m.id }) {
                            insert(m)
                            advanced = true
                            noteMention(m)
                        }
                    }
                    // Persisting and marking read happen only if something new arrived and the
                    // window is not positioned.
                    if (advanced && !inContext) {
                        persist()
                        markRead()
                    }
                    refreshPendingRedPackets()
                }
            }
        }
    }

    /**
     * A newer screen for the same conversation may already have installed its own listener, so the
     * identity check keeps this stop from removing it.
     */
    fun stop() {
        // 只摘自己的监听器，别把已换到新页面的监听器踢掉。
        if (outbox.listener === outboxListener) outbox.listener = null
        if (graph.conversations.visibleConversationId == conversationId) graph.conversations.visibleConversationId = null
    }

    /**
     * Fetches the newest page and merges it into the list. The optional job is awaited for up to 3
     * seconds before the conversation is marked read.
     */
    internal suspend fun loadLatest(awaitBeforeRead: Job? = null) {
        // 正定位在消息窗口里时不拉"最新页"——会抹掉定位，把窗口极点硬拉到最新端形成空洞。
        if (inContext) return
        // Captured before the request. Any later jump or reset bumps `generation`, and then this
        // result is discarded.
        val openGen = generation
        runCatching { fetch(null) }
            .onSuccess { latest ->
                // Discard if a context reposition began while this fetch was in flight:
                // the fresh page was fetched against the old `messages` state.
                if (openGen != generation || inContext) return@onSuccess
                // 缓存消息跟当前最新页没有交集（群聊久别重进）——接不上，先清掉防留空洞。
                val oldEdge = messages.lastOrNull()?.id
                // Detects a gap between the cache and the server. For example, if the cache ends
                // at id 100 and a full 50-message page starts at id 180, ids 101–179 would be
                // missing, so the cache is cleared first. A short page is the whole history, so it
                // can never leave a gap.
                if (oldEdge != null && latest.size >= PAGE && latest.first().id > oldEdge) {
                    messages.clear()
                }
                latest.forEach { upsert(it) }
                // Sticky: once the start has been reached, a later full page does not undo it.
                reachedStart.value = reachedStart.value || latest.size < PAGE
                // 未读起点只在进会话那次采一次快照，之后不跟随拉取刷新。
                if (!dividerDone) {
                    dividerDone = true
                    val unread = unreadAtEntry
                    // The divider goes on the first unread message. For example, with 60 messages
                    // and 5 unread, it sits on `messages[55]`. When the unread count reaches or
                    // exceeds the loaded size, no divider is placed, because its position would be
                    // outside the list.
                    if (unread > 0 && unread < messages.size) {
                        newDividerId.value = messages[messages.size - unread].id
                    }
                    // 进会话时把未读范围内 @ 我的消息记下；只扫进会话那次快照的未读数。
                    if (unread > 0) messages.takeLast(unread).forEach(::noteMention)
                }
                // `persist` itself skips an empty list and a positioned window.
                persist()
                // 等未读 @ 列表加载完（最多 3 秒）再标已读。
                awaitBeforeRead?.let { job -> withTimeoutOrNull(3_000) { job.join() } }
                markRead()
            }
            .onFailure { error.value = it.userMessage() }
    }

    /**
     * Does nothing while a load is running, once the start is reached, or when the list is empty,
     * because there is no anchor id to page before.
     */
    fun loadOlder() {
        if (loadingOlder.value || reachedStart.value) return
        // The oldest loaded id becomes `before_id` for the request.
        val oldest = messages.firstOrNull()?.id ?: return
        loadingOlder.value = true
        // If a jump or reset happens meanwhile, the page is discarded rather than prepended to the
        // new list.
        val openGen = generation
        scope.launch {
            runCatching { fetch(oldest) }
                .onSuccess { page ->
                    if (openGen != generation) return@onSuccess
                    // Drops ids already present, so overlap with realtime inserts cannot create
                    // duplicates.
                    val fresh = page.filter { p -> messages.none { it.id == p.id } }
                    messages.addAll(0, fresh)
                    // Uses the raw page size rather than the filtered size, so a page full of
                    // duplicates does not falsely mark the start.
                    if (page.size < PAGE) reachedStart.value = true
                }
                .onFailure { error.value = it.userMessage() }
            // Reset after success, failure or a discarded result alike, so paging never stays
            // locked.
            loadingOlder.value = false
        }
    }

    /**
     * 定位到指定消息：已在消息表里则返回 null；否则拉上下文窗口整片接进来。
     * 返回非空 = 应提示用户的说明（目标消息对当前账号不可见或已被清除）；"" = 已被更新的操作取代。
     */
    suspend fun jumpTo(messageId: Long): String? {
        // The target is already loaded, so the caller only needs to scroll.
        if (messages.any { it.id == messageId }) return null
        // Bumps `generation` before the request, so every older in-flight load drops its result,
        // and a later jump can supersede this one.
        val openGen = generation + 1
        generation = openGen
        val node = try {
            // Asks for up to 25 messages before and 25 after the target.
            graph.api.get("/conversations/$conversationId/messages/$messageId/context?before=$CONTEXT_SIDE&after=$CONTEXT_SIDE")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "已找到该消息，但无法加载它所在的上下文窗口。"
        }
        val fresh = try {
            parseMessagesLoose(node)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "已找到该消息，但无法加载它所在的上下文窗口。"
        }
        // Another jump or reset started while this request ran, so nothing is applied and the
        // empty string tells the caller to stay silent.
        if (openGen != generation) return ""
        if (fresh.none { it.id == messageId }) return "已找到该消息，但该消息对当前账号不可见或已被清除。"
        // The list invariant of unique, ascending ids is restored before the whole list is
        // replaced.
        val sorted = fresh.distinctBy { it.id }.sortedBy { it.id }
        val before = sorted.count { it.id < messageId }
        val after = sorted.count { it.id > messageId }
        messages.clear()
        messages.addAll(sorted)
        loadingOlder.value = false
        // For example, with only 10 messages before the target, the window already holds the
        // oldest message, so older paging stops.
        reachedStart.value = before < CONTEXT_SIDE
        // Fewer than 25 messages after the target means the window already reaches the newest end,
        // so it is treated as live.
        if (after < CONTEXT_SIDE) {
            // 后面不足一页：已接到最新端，合并缓存里更新的消息。
            contextEdgeId.value = null
            val tail = messages.lastOrNull()?.id ?: 0L
            // Cached messages newer than the window tail are merged via `insert`, which bypasses
            // the edge check that `upsert` applies.
            graph.messageCache.get(conversationId).filter { it.id > tail }.forEach(::insert)
            persist()
            markRead()
        } else {
            // The newest id in the window becomes the edge from which `loadNewerContext` pages
            // forward.
            contextEdgeId.value = sorted.last().id
        }
        return null
    }

    /** 向新端翻页；拉到不足一页时说明已接到最新端，清掉 contextEdgeId。 */
    fun loadNewerContext() {
        // Only meaningful while positioned. Without an edge, the list is already live.
        val edge = contextEdgeId.value ?: return
        if (loadingNewer.value) return
        loadingNewer.value = true
        val openGen = generation
        scope.launch {
            runCatching {
                // Requests the 50 messages after the edge and none before it.
                val node = graph.api.get("/conversations/$conversationId/messages/$edge/context?before=0&after=$PAGE")
                parseMessagesLoose(node)
            }.onSuccess { page ->
                if (openGen != generation || contextEdgeId.value != edge) return@onSuccess
                // The edge message itself is excluded because it is already in the list.
                val sorted = page.filter { it.id > edge }.distinctBy { it.id }.sortedBy { it.id }
                sorted.forEach(::insert)
                // For example, 50 newer messages keep paging from the new edge, while 12 means the
                // live end was reached, so cached newer messages are merged and the window becomes
                // live.
                if (sorted.size < PAGE) {
                    // Genuinely reached live: merge the newer cached messages.
                    contextEdgeId.value = null
                    val tail = messages.lastOrNull()?.id ?: 0L
                    graph.messageCache.get(conversationId).filter { it.id > tail }.forEach(::insert)
                    persist()
                    markRead()
                } else {
                    contextEdgeId.value = sorted.last().id
                }
            }.onFailure { if (openGen == generation) error.value = "加载更新消息失败，请稍后重试。" }
            // Cleared in every outcome so the user can try again.
            loadingNewer.value = false
        }
    }

    /**
     * Leaves a positioned window synchronously. The generation bump invalidates in-flight loads,
     * paging flags reset, the cached newest messages are shown, and a fetch is launched. When not
     * positioned, it does nothing.
     */
    fun resetToLatest() {
        if (!inContext) return
        generation += 1
        contextEdgeId.value = null
        loadingNewer.value = false
        loadingOlder.value = false
        reachedStart.value = false
        messages.clear()
        messages.addAll(graph.messageCache.get(conversationId))
        scope.launch { loadLatest() }
    }

    /** 「回到最新」按钮：离开定位窗口，铺回缓存的最新消息，再等最新页拉完。 */
    suspend fun jumpToLatest() {
        // `resetToLatest` launches its own fetch. The direct call that follows lets the caller
        // suspend until a newest page has been applied.
        if (!inContext) return
        resetToLatest()
        loadLatest()
    }

    private suspend fun fetch(beforeId: Long?): List<Message> {
        // For example, `fetch(123)` sends `limit=50&before_id=123`, and `fetch(null)` asks for the
        // newest page.
        val query = "limit=$PAGE" + (beforeId?.let { "&before_id=$it" } ?: "")
        val node = graph.api.get("/conversations/$conversationId/messages?$query")
        // A non-array response makes the cast throw. Every caller wraps `fetch` in `runCatching`.
        return kcJson.decodeFromJsonElement(ListSerializer(Message.serializer()), node as JsonArray)
    }

    /**
     * Marks up to the last loaded message. An empty list sends nothing.
     */
    internal fun markRead() {
        val latest = messages.lastOrNull() ?: return
        graph.conversations.markRead(conversationId, latest.id)
    }

    fun quoteMessage(message: Message) {
        quoteRequests.intValue += 1
        // In the self conversation, a message from the other device gets a fixed label instead of
        // its sender name.
        val senderName = if (isSelf && SelfDevice.fromOtherDevice(message)) {
            "我的电脑"
        } else {
            message.senderName.orEmpty()
        }
        quote.value = QuoteDraft(
            messageId = message.id,
            senderId = message.senderId,
            senderName = senderName,
            preview = messagePreview(message).take(80),
            type = message.type,
            content = message.content.take(200),
            createdAt = message.createdAt,
        )
    }

    private fun baseMetadata(
        mentions: List<Pair<Long, String>> = emptyList(),
        mentionAll: Boolean = false,
    ): JsonObject? {
        val q = quote.value
        if (q == null && mentions.isEmpty() && !mentionAll) return null
        return buildJsonObject {
            if (q != null) {
                put("quote", buildJsonObject {
                    put("message_id", q.messageId)
                    q.senderId?.let { put("sender_id", it) }
                    put("sender_name", q.senderName)
                    put("preview", q.preview)
                    put("type", q.type)
                    put("content", q.content)
                    put("created_at", q.createdAt)
                })
            }
            if (mentions.isNotEmpty()) put("mentions", buildJsonArray {
                mentions.forEach { m -> add(buildJsonObject { put("user_id", m.first); put("name", m.second) }) }
            })
            if (mentionAll) put("mention_all", true)
        }
    }

    /**
     * The quote draft is read here and then cleared by `enqueue`.
     */
    fun sendText(text: String, mentions: List<Pair<Long, String>> = emptyList(), mentionAll: Boolean = false): Boolean =
        enqueue(kind = PendingMessage.Kind.Text, text = text, meta = baseMetadata(mentions, mentionAll))

    /** Caption (if any) lands in the message's content column. */
    fun sendImages(uris: List<Uri>, caption: String = ""): Boolean {
        // An empty list returns false and queues nothing. The caption is trimmed.
        if (uris.isEmpty()) return false
        return enqueue(
            kind = PendingMessage.Kind.Images,
            text = caption.trim(),
            images = uris.take(MAX_IMAGES).map { OutgoingImage(it) },
            meta = baseMetadata(),
        )
    }

    /** Send a sticker by URL. */
    fun sendSticker(url: String, groupEmojiId: Long? = null): Boolean = enqueue(
        kind = PendingMessage.Kind.Sticker,
        stickerUrl = url,
        meta = buildJsonObject {
            // The base keys are copied first, then the sticker flag and optional group emoji id
            // are added.
            baseMetadata()?.forEach { (k, value) -> put(k, value) }
            put("sticker", true)
            if (groupEmojiId != null) put("group_emoji_id", groupEmojiId)
        },
    )

    fun sendVoice(file: File, durationMs: Long, waveform: List<Int>): Boolean {
        // Reads the whole recording into memory. An unreadable file sets an error and returns
        // false before anything is queued.
        val size = runCatching { file.readBytes() }.getOrElse {
            error.value = "读不到这段录音"
            return false
        }
        return enqueue(
            kind = PendingMessage.Kind.Voice,
            voice = OutgoingVoice(size, durationMs),
            meta = buildJsonObject {
                baseMetadata()?.forEach { (k, value) -> put(k, value) }
                put("voice", buildJsonObject {
                    put("duration_ms", durationMs)
                    put("content_type", "audio/mp4")
                    // Byte count of the file just read.
                    put("size", size.size)
                    put("waveform", buildJsonArray { waveform.forEach { add(JsonPrimitive(it)) } })
                })
            },
        )
    }

    /** Files queue one by one; the user sees each land in stream order as it confirms. */
    fun sendFiles(files: List<PickedFile>, direct: Boolean): Boolean {
        // Each file becomes its own pending message with its own nonce, so one failure does not
        // block the others.
        if (files.isEmpty()) return false
        // 文件不带引用，保留输入框里的引用草稿。
        files.forEach { picked ->
            enqueue(
                kind = PendingMessage.Kind.File,
                meta = null,
                file = OutgoingFile(picked, direct),
                keepQuote = true,
            )
        }
        return true
    }

    /** 自己会话里的文件发送。 */
    fun sendSelfFiles(files: List<PickedFile>): Boolean {
        // Differs from `sendFiles` only in the arguments passed to `OutgoingFile`.
        if (files.isEmpty()) return false
        files.forEach { picked ->
            enqueue(
                kind = PendingMessage.Kind.File,
                meta = null,
                file = OutgoingFile(picked, false, true),
                keepQuote = true,
            )
        }
        return true
    }

    /**
     * Build a pending row shaped by the message kind, queue it in the conversation
     * outbox, and return immediately so the row shows "sending" at once.
     */
    private fun enqueue(
        kind: PendingMessage.Kind,
        text: String = "",
        images: List<OutgoingImage> = emptyList(),
        stickerUrl: String? = null,
        voice: OutgoingVoice? = null,
        meta: JsonObject?,
        file: OutgoingFile? = null,
        keepQuote: Boolean = false,
    ): Boolean {
        // The nonce travels with the request and is stored on the preview row as `clientNonce`.
        val nonce = newClientNonce()
        val pending = PendingMessage(nonce, kind, text, images, stickerUrl, voice, meta, file)
        // 本地回显那行的形状由 PendingMessage.previewShape 决定。
        val (type, content, metadata) = pending.previewShape()
        // 头像/等级照抄最近一条我自己的旧消息：乐观行长得像"我"本人。
        val me = graph.session.session.value?.user
        // Uses the latest of my own messages that has sender data. Without one, the session user
        // is used and the display name, title and level stay null.
        val anchor = messages.lastOrNull { it.senderId != null && it.senderId == myId && it.sender != null }
        // The preview gets a local id from the outbox. It lives outside `messages` until the
        // server confirms it.
        pending.preview = Message(
            id = outbox.nextLocalId(),
            conversationId = conversationId,
            senderId = myId,
            sender = anchor?.sender ?: me,
            senderDisplayName = anchor?.senderDisplayName,
            senderTitle = anchor?.senderTitle,
            senderLevel = anchor?.senderLevel,
            type = type,
            content = content,
            metadata = metadata,
            createdAt = Instant.now().toString(),
            clientNonce = pending.nonce,
        )
        // 连发多个文件时保留引用草稿。
        if (!keepQuote) quote.value = null
        // 新操作开始——上次失败的残留错误不该继续挂着。
        error.value = null
        // Returns immediately. The result arrives later through `outboxListener`.
        outbox.enqueue(pending)
        return true
    }

    /**
     * Clears the old error before the retry, so a stale failure is not shown beside the new
     * attempt.
     */
    fun retryPending(pending: PendingMessage) {
        error.value = null
        outbox.retry(pending)
    }

    /**
     * Removes the pending row from the outbox without sending it.
     */
    fun discardPending(pending: PendingMessage) = outbox.discard(pending)

    /** Upload one picked image as a private message asset. */
    internal suspend fun uploadImage(context: Context, uri: Uri): String = uploadMessageImage(graph, context, uri)

    fun toggleReaction(message: Message, emoji: String) {
        // True only if the current user already reacted with this emoji. That decides between
        // adding and removing.
        val mine = message.reactions.find { it.emoji == emoji }?.reactedByMe == true
        // 乐观更新本地。+/- 只看我自己是否已激活，跟别人无关。
        update(message.id) { it.copy(reactions = localToggle(it.reactions, emoji, !mine)) }
        scope.launch {
            runCatching {
                // The remove request carries no emoji, while the add request names the emoji and
                // the action.
                val node = if (mine) {
                    graph.api.delete("/conversations/$conversationId/messages/${message.id}/reactions")
                } else graph.api.post("/conversations/$conversationId/messages/${message.id}/reactions", buildJsonObject {
                    put("emoji", emoji)
                    put("action", "add")
                })
                // If the response has a decodable `reactions` list, the server counts replace the
                // local ones. Otherwise, the optimistic state remains.
                node.asObj()?.get("reactions")?.let {
                    runCatching { kcJson.decodeFromJsonElement(ListSerializer(Reaction.serializer()), it) }.getOrNull()
                }?.let { returned ->
                    update(message.id) { it.copy(reactions = mergeMine(it.reactions, returned)) }
                }
            }.onFailure { error.value = it.userMessage() }
        }
    }

    /**
     * `replace` updates only a row that is already loaded, so a recall never inserts a message.
     */
    fun recall(message: Message) = action {
        val node = graph.api.post("/conversations/$conversationId/messages/${message.id}/recall")
        decode(node)?.let { replace(it) }
    }

    /**
     * The row is removed only after the server call succeeds. `persist` is not called here.
     */
    fun deleteForMe(message: Message) = action {
        graph.api.delete("/conversations/$conversationId/messages/${message.id}")
        messages.removeAll { it.id == message.id }
    }

    fun bookmark(message: Message) = action {
        graph.api.post("/conversations/$conversationId/messages/${message.id}/bookmark")
        notice.value = "已收藏"
    }

    fun feature(message: Message) = action {
        graph.api.post("/conversations/$conversationId/messages/${message.id}/feature")
    }

    /** 发起投票：POST /conversations/{id}/polls，回来的投票消息直接接进列表。失败照常抛出。 */
    suspend fun createPoll(
        question: String,
        options: List<String>,
        multiple: Boolean,
        anonymous: Boolean,
        durationMinutes: java.time.Duration?,
    ) {
        // `deadline` is the current time plus the duration, as an ISO-8601 instant. Exceptions
        // reach the caller instead of `error`.
        val node = graph.api.post("/conversations/$conversationId/polls", buildJsonObject {
            put("title", question)
            put("options", buildJsonArray { options.forEach { add(JsonPrimitive(it)) } })
            put("is_multiple", multiple)
            put("is_anonymous", anonymous)
            // No duration means the poll never closes by itself, and no deadline is sent.
            durationMinutes?.let { put("deadline", Instant.now().plus(it).toString()) }
        })
        (node.asObj()?.o("message") ?: node).let(::decode)?.let { upsert(it); persist() }
    }

    /** 精华变了：按本群精华列表对齐已加载消息的 featured 标记。 */
    fun refreshFeatured() = action {
        // Reads only the first 100 featured entries.
        val page = GroupPlusApi(graph).featured(conversationId, limit = 100)
        val featured = page.items.mapNotNull { it.messageId }.toSet()
        messages.toList().forEach { m ->
            val now = m.id in featured
            // With more pages left, a message missing from this page may still be featured, so
            // flags are only added then, never removed.
            if (now != m.featured && (now || !page.hasMore)) update(m.id) { it.copy(featured = now) }
        }
    }

    /** 群待办变了：会话信息里带着待办，重新拉一次会话列表。 */
    fun refreshTodos() = graph.conversations.refreshSoon(0)

    /** 多选删除：选中的逐条「仅自己删除」，然后退出多选。 */
    fun deleteSelected() {
        // Launches one delete per selected message and leaves selection at once, before the
        // requests finish. Failures surface one by one through `error`.
        messages.filter { it.id in selected }.forEach(::deleteForMe)
        stopSelecting()
    }

    /**
     * Runs the block in the controller scope. Failures other than cancellation become the
     * user-facing `error` text.
     */
    internal fun action(block: suspend () -> Unit) {
        scope.launch {
            runCatching { block() }.onFailure { if (it !is CancellationException) error.value = it.userMessage() }
        }
    }

    /** Someone typing → show their name, auto-clear after 5s unless refreshed (it's a momentary signal). */
    internal fun showTyping(userId: Long, name: String) {
        // Each call cancels the previous expiry and starts a fresh 5-second timer, so steady
        // typing keeps the name shown.
        typing[userId] = name
        typingExpiry[userId]?.cancel()
        typingExpiry[userId] = scope.launch {
            delay(5_000)
            typing.remove(userId)
        }
    }

    internal fun clearTyping(userId: Long) {
        // Removes the name immediately and cancels its timer, so no stale job removes a later
        // entry.
        typingExpiry.remove(userId)?.cancel()
        typing.remove(userId)
    }

    /** 正文输入的防抖输入信号——每 ~3s 最多发一次。 */
    fun notifyTyping() {
        val now = System.currentTimeMillis()
        // For example, calls at 0, 1000 and 3500 ms send signals at 0 and 3500 only.
        if (now - lastTypingSentAt < 3_000) return
        lastTypingSentAt = now
        graph.realtime.sendTyping(conversationId)
    }

    /**
     * The response is decoded as a message and upserted, so a returned poke message appears in the
     * list.
     */
    fun poke(userId: Long) = action {
        val node = graph.api.post("/conversations/$conversationId/members/$userId/poke")
        decode(node)?.let { upsert(it) }
    }

    /** 把投票/关闭投票响应的状态合并进本地消息 metadata。 */
    internal fun patchPoll(messageId: Long, state: JsonObject) {
        // Leaves the message unchanged when it has no metadata or no `poll` object.
        update(messageId) { m ->
            val meta = m.metadata ?: return@update m
            val poll = meta.o("poll") ?: return@update m
            // Maps option id to votes. An option without an id maps to -1 and a missing count maps
            // to 0.
            val newVotes = state.a("options")?.mapNotNull { it.asObj() }
                ?.associate { (it.l("id") ?: -1L) to (it.i("votes") ?: 0) }.orEmpty()
            val options = (poll.a("options") ?: emptyList()).map { el ->
                val o = el.asObj() ?: return@map el
                // Options without an id, or not present in the response, keep their old vote
                // counts.
                val v = o.l("id")?.let { newVotes[it] } ?: return@map el
                JsonObject(o + ("votes" to JsonPrimitive(v)))
            }
            val newPoll = buildJsonObject {
                poll.forEach { (k, v) -> put(k, v) }
                put("options", JsonArray(options))
                // Copies only these four keys from the response, and only when they are present.
                // Other poll fields keep their current values.
                listOf("total_voters", "closed", "closed_at", "my_option_ids").forEach { k -> state[k]?.let { put(k, it) } }
            }
            m.copy(metadata = JsonObject(meta + ("poll" to newPoll)))
        }
    }

    fun vote(message: Message, pollId: Long, optionIds: List<Long>) = action {
        val node = graph.api.put("/conversations/$conversationId/polls/$pollId/vote", buildJsonObject {
            put("option_ids", buildJsonArray { optionIds.forEach { add(JsonPrimitive(it)) } })
        })
        node.asObj()?.let { patchPoll(message.id, it) }
    }

    fun closePoll(message: Message, pollId: Long) = action {
        val node = graph.api.post("/conversations/$conversationId/polls/$pollId/close")
        node.asObj()?.let { patchPoll(message.id, it) }
    }

    /**
     * Skips ids that are already loaded or loading. `force` bypasses both checks, and claim
     * failures use it.
     */
    fun loadRedPacket(id: Long, force: Boolean = false) {
        if (!force && (id in redPackets || id in redPacketLoading)) return
        redPacketLoading.add(id)
        scope.launch {
            // The red packet sheet's own load, which keeps no answer older than the cache.
            try {
                RedPacketSource(graph, redPackets).load(id)
            } finally {
                // Removed in `finally`, so a failed or cancelled load does not block later
                // attempts.
                redPacketLoading.remove(id)
            }
        }
    }

    /** 延迟一会儿后 GET 待领红包列表。 */
    fun refreshPendingRedPackets(delayMs: Long = 400) {
        // Cancels the previous request, so rapid calls collapse into the last one after its delay.
        if (!pendingSupported || isSelf) return
        pendingJob?.cancel()
        pendingJob = scope.launch {
            delay(delayMs)
            runCatching { graph.api.get("/conversations/$conversationId/red-packets/pending") }
                .onSuccess { node ->
                    val list = node.asObj()?.a("items")?.mapNotNull { it.asObj() }?.mapNotNull(::parsePendingRedPacket).orEmpty()
                    // 不覆盖：探测响应回来前馈进来的新红包不能被这次 GET 抹掉。
                    val known = pendingRedPackets.mapTo(HashSet()) { it.id }
                    // Appends only unknown ids and never removes entries, so packets added
                    // meanwhile survive. Removal happens in `settlePendingRedPacket` and
                    // `schedulePendingExpiry`.
                    pendingRedPackets.addAll(list.filter { it.id !in known })
                    // Reschedules the expiry timer after new packets may have added an earlier
                    // deadline.
                    schedulePendingExpiry()
                }
                .onFailure { e -> if (e is ApiException && (e.status == 404 || e.status == 405)) pendingSupported = false }
        }
    }

    /** GET 群@消息未读（到我的+@全体）。 */
    private suspend fun loadUnreadMentions() {
        if (!mentionsSupported || isSelf) return
        // 有未读或服务端标了待处理的 @ 才拉，省掉必空的请求。
        val pending = graph.conversations.find(conversationId)?.mentionPending
        // Skips the request when there were no unread messages on entry and no pending mention
        // mark.
        if (unreadAtEntry <= 0 && pending.isNullOrBlank()) return
        try {
            val node = graph.api.get("/conversations/$conversationId/mentions/unread")
            val items = (node.asObj()?.a("items") ?: emptyList()).mapNotNull { n ->
                val o = n.asObj() ?: return@mapNotNull null
                val id = o.l("message_id") ?: return@mapNotNull null
                // Any `kind` other than `all` is treated as a direct mention.
                val kind = if (o.s("kind") == "all") "all" else "me"
                MentionItem(id, kind)
            }
            addMentions(items)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // 只有 404/405（接口不存在）才永久关；其它错误不关。
            if (e.status == 404 || e.status == 405) mentionsSupported = false
        } catch (e: Exception) {
            // 其它错误忽略。
        }
    }

    /** 扫一条消息是否 @ 了我。 */
    internal fun noteMention(message: Message) {
        // `Meta.mentionKind` returns null when the message does not mention the current user.
        val kind = Meta.mentionKind(message, myId) ?: return
        addMentions(listOf(MentionItem(message.id, kind)))
    }

    private fun addMentions(items: List<MentionItem>) {
        // Drops ids already listed and repeats within the batch.
        val incoming = items.filter { item -> unreadMentions.none { it.messageId == item.messageId } }.distinctBy { it.messageId }
        if (incoming.isEmpty()) return
        // The list is rebuilt in ascending message-id order, so the jump-to-mention order follows
        // the conversation.
        val merged = (unreadMentions.toList() + incoming).sortedBy { it.messageId }
        unreadMentions.clear()
        unreadMentions.addAll(merged)
    }

    /** 语音转文字（按钮触发）：失败时按情形给出提示文案。 */
    fun transcribe(message: Message) {
        val id = message.id
        // 已有条目：展开即可。
        VoiceTranscripts.entries[id]?.let {
            VoiceTranscripts.entries[id] = it.copy(expanded = true)
            return
        }
        // A transcript already on the message is shown without a network call.
        message.voiceTranscript?.let {
            VoiceTranscripts.entries[id] = VoiceTranscripts.Entry(it, true)
            return
        }
        // A null text entry shows the loading state while the request runs.
        VoiceTranscripts.entries[id] = VoiceTranscripts.Entry(null, expanded = true)
        scope.launch {
            try {
                val text = graph.api.post("/conversations/$conversationId/messages/$id/transcribe")
                    .asObj()?.s("text").orEmpty().trim()
                // Keeps the current expanded flag, because the user may have collapsed the entry
                // while it was loading.
                VoiceTranscripts.entries[id] = VoiceTranscripts.Entry(text, VoiceTranscripts.entries[id]?.expanded ?: true)
                update(id) { m -> m.copy(voiceTranscript = text) }
            } catch (e: CancellationException) {
                // Every failure path removes the placeholder, so the button can be pressed again.
                VoiceTranscripts.entries.remove(id)
                throw e
            } catch (e: ApiException) {
                VoiceTranscripts.entries.remove(id)
                // Specific error codes are checked before HTTP statuses, so a coded reply gets the
                // more precise text.
                notice.value = when {
                    e.code == "transcribe_unavailable" -> "转文字服务暂时不可用，请稍后再试"
                    e.code == "transcribe_rate_limited" -> "转得太频繁了，歇一会儿再试"
                    e.code == "not_voice" -> "这条不是语音，不能转文字"
                    e.code == "voice_too_long" -> "语音太长了，暂时转不了文字"
                    e.status == 404 -> "当前服务器还不支持语音转文字"
                    e.status == 429 -> "转得太频繁了，歇一会儿再试"
                    e.status == 503 -> "转文字服务暂时不可用，请稍后再试"
                    else -> e.message.ifBlank { "转文字失败，请稍后再试" }
                }
            } catch (e: Exception) {
                VoiceTranscripts.entries.remove(id)
                notice.value = "网络不太好，转文字失败了"
            }
        }
    }

    /** 领取/探测命中过期——待领表那条可以清了，再 GET 一次，有新的顶上来。 */
    fun settlePendingRedPacket(id: Long) { pendingRedPackets.removeAll { it.id == id }; refreshPendingRedPackets() }

    /** 到点移除已过期的待领红包。 */
    internal fun schedulePendingExpiry() {
        // Removes packets already past their deadline, then schedules one timer for the earliest
        // remaining deadline. Without any deadline, no timer is set.
        pendingExpiryJob?.cancel()
        val now = Instant.now()
        pendingRedPackets.removeAll { it.expiresAt != null && !it.expiresAt.isAfter(now) }
        val earliest = pendingRedPackets.mapNotNull { it.expiresAt }.minOrNull() ?: return
        pendingExpiryJob = scope.launch {
            val wait = java.time.Duration.between(Instant.now(), earliest).toMillis().coerceAtLeast(0)
            // Waits one extra second past the earliest deadline, so the expiry has passed when the
            // refresh runs.
            delay(wait + 1_000)
            // The useful effect is the refresh. Its success path calls this function again, which
            // drops the now-expired entry and arms the next timer.
            settlePendingRedPacket(0)
        }
    }

    /** POST /red-packets/{id}/claim。返回领到的金额，null = 失败（已弹错误）；失败时重新拉红包状态。 */
    suspend fun claimRedPacket(id: Long): Int? {
        val node = try {
            // On request failure, the packet state is reloaded by force, so the sheet shows the
            // server's view.
            graph.api.post("/red-packets/$id/claim")
        } catch (e: Exception) {
            loadRedPacket(id, force = true)
            error.value = e.userMessage(); return null
        }
        return try {
            val o = node.asObj()
            // Stores the updated packet if the response has one, then removes it from the pending
            // banner.
            o?.o("red_packet")?.let(::parseRedPacket)?.let { redPackets[id] = it }
            settlePendingRedPacket(id)
            // The claimed amount, or null when the response has no `amount`.
            o?.i("amount")
        } catch (e: Exception) {
            loadRedPacket(id, force = true)
            error.value = e.userMessage(); null
        }
    }

    /** Forward selected messages to another conversation as one bundle; echoes it locally when the target is this conversation. */
    suspend fun forward(targetConversationId: Long, messageIds: List<Long>, note: String? = null): Boolean {
        // Any failure, including decoding, sets `error` and returns false.
        try {
            val body = buildJsonObject {
                put("source_conversation_id", conversationId)
                // Ids are sent in ascending order whatever order they were selected in. A blank
                // note is omitted.
                put("message_ids", buildJsonArray { messageIds.sorted().forEach { add(JsonPrimitive(it)) } })
                note?.trim()?.takeIf(String::isNotEmpty)?.let { put("note", it) }
            }
            val forwarded = decode(graph.api.post("/conversations/$targetConversationId/forward-bundle", body))
            // Only a forward into this same conversation is echoed locally. Other targets receive
            // it through their own screens.
            if (targetConversationId == conversationId) forwarded?.let(::upsert)
            notice.value = "已转发"
            return true
        } catch (e: Exception) {
            error.value = e.userMessage()
            return false
        }
    }

    // ---- Structured message actions -------------------------------------

    /** 机器人按钮：input 把值填进输入框；callback 回传给机器人。 */
    fun interact(message: Message, button: BotButton) {
        // Actions other than `input` and `callback` are ignored.
        when (button.action) {
            "input" -> insertRequest.value = button.value
            "callback" -> action {
                graph.api.post("/conversations/$conversationId/messages/${message.id}/interactions", buildJsonObject {
                    put("kind", button.kind)
                    put("action", button.action)
                    button.componentId?.let { put("component_id", it) }
                    button.actionId?.let { put("action_id", it) }
                    button.value?.let { put("value", it) }
                    put("label", button.label)
                    button.elementIndex?.let { put("element_index", it) }
                })
            }
        }
    }

    /** 把图片加入收藏表情。 */
    fun addToStickers(url: String) = action {
        // A failure goes to `error` and the notice is not set.
        FavoriteStickers.add(graph, url)
        notice.value = "已添加到表情"
    }

    // ---- Slash-command list ---------------------------------------------

    /** Load this conversation's bots' commands once; errors give an empty list. */
    fun loadBotCommands() {
        // A non-null value, including the empty list left by a failed load, counts as loaded.
        if (botCommands.value != null) return
        scope.launch {
            botCommands.value = runCatching {
                (graph.api.get("/bots/conversations/$conversationId/bots").asArr() ?: emptyList()).flatMap { item ->
                    val wrapper = item.asObj() ?: return@flatMap emptyList()
                    // Missing `enabled` means enabled; a bot with status "disabled" is skipped too.
                    if (wrapper.b("enabled") == false) return@flatMap emptyList()
                    val bot = wrapper.o("bot") ?: return@flatMap emptyList()
                    if (bot.s("status") == "disabled") return@flatMap emptyList()
                    // A bot without an id gets 0. A missing name falls back to a generic label.
                    val botId = bot.l("id") ?: 0L
                    parseBotCommands(botId, bot.s("name") ?: "机器人", bot.s("avatar_url"), bot.s("commands"))
                }
            }.getOrDefault(emptyList())
        }
    }

    /** 收到的消息：解码后同会话的入列。 */
    fun accept(payloadNode: JsonElement?) {
        // A payload that does not decode, or that belongs to another conversation, is dropped
        // without notice.
        payloadNode?.let { decode(it) }
            ?.takeIf { it.conversationId == conversationId }
            ?.let { upsert(it) }
    }

    // ---- Multi-select ---------------------------------------------------

    fun startSelecting(first: Message) {
        // Multi-select cannot start on a temporary-transfer message.
        if (transferOf(first) != null) return
        selecting.value = true
        selected.clear()
        selected.add(first.id)
    }

    fun toggleSelected(message: Message) {
        // 临时文件不能选来转发。
        if (transferOf(message) != null && message.id !in selected) {
            // Unselecting an already selected transfer is still allowed.
            notice.value = "临时文件不能转发，想留下来就下载到本地"
            return
        }
        // `remove` returns false when the id is absent, so one call toggles either way.
        if (!selected.remove(message.id)) selected.add(message.id)
        // Deselecting the last message ends multi-select automatically.
        if (selected.isEmpty()) selecting.value = false
    }

    fun stopSelecting() {
        selecting.value = false
        selected.clear()
    }

    /**
     * The result follows the list order of ascending id, not the order of selection. Recalled and
     * transfer messages are dropped.
     */
    fun selectedMessages(): List<Message> =
        messages.filter { it.id in selected && !it.isRecalled && transferOf(it) == null }

    // ---- Clear history --------------------------------------------------

    fun clearHistory(onDone: () -> Unit) = action {
        // Local state and the cache are cleared only after the server call succeeds. `onDone` runs
        // inside the coroutine, and never on failure.
        graph.api.post("/conversations/$conversationId/clear")
        messages.clear()
        graph.messageCache.remove(conversationId)
        reachedStart.value = true
        graph.conversations.refreshSoon(0)
        onDone()
    }

    // ---- internals ------------------------------------------------------

    internal fun decode(node: JsonElement): Message? =
        runCatching { kcJson.decodeFromJsonElement(Message.serializer(), node) }.getOrNull()

    /** 磁盘镜像跟活状态一致——页面正定位在消息窗口时不动它。 */
    internal fun persist() {
        // A positioned window is not a whole conversation; never let it overwrite the live cache.
        if (messages.isNotEmpty() && !inContext) graph.messageCache.put(conversationId, messages.toList())
    }

    /** Insert new, replace existing rows. */
    internal fun upsert(message: Message) {
        // 定位窗口里：比窗口尾新的消息只更新已有的，不接新的，免得留空洞。
        val edge = contextEdgeId.value
        // For example, with the edge at 500, a new message 520 is skipped, while an already loaded
        // row is still replaced.
        if (edge != null && message.id > edge && messages.none { it.id == message.id }) return
        insert(message)
    }

    private fun insert(message: Message) {
        // An existing id is replaced in place, so the list never holds the same message twice.
        val i = messages.indexOfFirst { it.id == message.id }
        if (i >= 0) messages[i] = message
        // 按 id 升序插入。
        else if (messages.isNotEmpty() && message.id <= messages.last().id) {
            // For example, inserting 25 into [10, 20, 30] finds index 2, the first id greater than
            // 25.
            val at = messages.indexOfFirst { it.id > message.id }.let { if (it < 0) messages.size else it }
            messages.add(at, message)
        } else messages.add(message)
    }

    /**
     * Updates a row only if it is already loaded, and never inserts one.
     */
    private fun replace(message: Message) {
        val i = messages.indexOfFirst { it.id == message.id }
        if (i >= 0) messages[i] = message
    }

    /**
     * Applies `transform` to the loaded row with this id. Unknown ids are ignored.
     */
    internal fun update(id: Long, transform: (Message) -> Message) {
        val i = messages.indexOfFirst { it.id == id }
        if (i >= 0) messages[i] = transform(messages[i])
    }

    // ---- Optimistic reaction toggle -------------------------------------
    // reactedByMe is mine-only: server aggregate count changes but mine doesn't.

    internal fun mergeMine(current: List<Reaction>, server: List<Reaction>): List<Reaction> =
        server.map { sr -> sr.copy(reactedByMe = current.find { it.emoji == sr.emoji }?.reactedByMe ?: false) }

    /**
     * Adds or removes my reaction locally. Adding creates a chip with count 1 or increments an
     * existing one. Removing deletes a chip whose count is 1 or less, or decrements a larger
     * count.
     */
    internal fun localToggle(list: List<Reaction>, emoji: String, add: Boolean): List<Reaction> {
        val existing = list.find { it.emoji == emoji }
        return when {
            add && existing == null -> list + Reaction(emoji, 1, true)
            add -> list.map { if (it.emoji == emoji) it.copy(count = it.count + 1, reactedByMe = true) else it }
            // For example, a chip with count 1 disappears, while a chip with count 3 drops to 2
            // and loses my mark.
            existing != null && existing.count <= 1 -> list.filter { it.emoji != emoji }
            existing != null -> list.map { if (it.emoji == emoji) it.copy(count = it.count - 1, reactedByMe = false) else it }
            else -> list
        }
    }
}
