/*
 * Holds one conversation's unsent messages in an observable list and sends them in the background.
 * Text, image and voice messages post one after another, and files go on their own. enqueue adds
 * an item and starts it. run uploads the item's attachments, waits for the previous post, then
 * posts it with its nonce. confirm then removes the item, and deliver passes the result to the
 * listener or the message cache. The keys map, filled by confirm and runFile, lets keyOf give a
 * message the same key before and after it lands.
 */
package ink.kuke.chat.feature.chat

import android.os.SystemClock
import androidx.compose.runtime.mutableStateListOf
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.groupfiles.sendGroupFile
import ink.kuke.chat.feature.selfchat.sendSelfTransfer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody

/** 一个会话一箱。 */
class ConversationOutbox(
    private val graph: AppGraph,
    val conversationId: Long,
) {
    /**
     * Membership is checked by identity, and an item missing from the list counts as discarded: a
     * running send then skips posting and does not report a failure.
     */
    val items = mutableStateListOf<PendingMessage>()

    internal var listener: Listener? = null

    /**
     * SupervisorJob keeps one failed send from cancelling the others, and coroutines start on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var localSeq = 0L

    /** 发送只有一条：消息落库的顺序就是发送的顺序。 */
    private var tail: CompletableDeferred<Unit>? = null

    /** 服务端消息 id 到发送时 client_nonce 的对应，keyOf 靠它让 key 保持不变。 */
    private val keys = HashMap<Long, String>()

    /**
     * Counts down from zero, so local ids are negative: the first call gives -1, the next -2.
     */
    internal fun nextLocalId(): Long = --localSeq

    /** 没到货前就是 nonce；到了之后，key 不会再变。 */
    fun keyOf(message: Message): Any = keys[message.id]?.let { "n:$it" } ?: message.id

    /**
     * Same "n:" form that keyOf(Message) returns once the message is confirmed, so a list entry
     * keeps its key when the landed message replaces the pending one.
     */
    fun keyOf(pending: PendingMessage): Any = "n:${pending.nonce}"

    internal fun enqueue(pending: PendingMessage) {
        items.add(pending)
        run(pending)
    }

    /**
     * A retried message takes a new place at the end of the send chain, and attachments that
     * already have a url are not uploaded again.
     */
    fun retry(pending: PendingMessage) {
        if (!pending.failed) return
        // 列表上早就没有了，谈何重试。
        if (items.none { it === pending }) return
        pending.failed = false
        pending.error = null
        pending.startedAt = SystemClock.uptimeMillis()
        pending.attempt++
        run(pending)
    }

    /**
     * For a queued message, the cancelled job's finally still completes its link in the chain, so
     * later messages go on.
     */
    fun discard(pending: PendingMessage) {
        pending.job?.cancel()
        items.remove(pending)
    }

    /**
     * 一条带 nonce 的服务端消息到了。返回是不是我们发的——是就从箱子里摘掉。
     */
    fun confirm(message: Message): Boolean {
        val nonce = message.clientNonce ?: return false
        val item = items.firstOrNull { it.nonce == nonce }
        // No pending item: the message is still ours if an earlier copy already recorded this id
        // with the same nonce, for example a push arriving after the post reply.
        if (item == null) return keys[message.id] == nonce
        // 先记住再摘：之后再到的同一条消息还能认出来。
        keys[message.id] = nonce
        items.remove(item)
        return true
    }

    private fun run(pending: PendingMessage) {
        if (pending.kind == PendingMessage.Kind.File) return runFile(pending)
        // Chain link: this send waits for prev, and the next one waits for done. For example, with
        // A and B enqueued, B uploads at once but posts only after A's done completes, whether A
        // succeeded, failed or was cancelled.
        val prev = tail
        val done = CompletableDeferred<Unit>()
        tail = done
        pending.job =
            scope.launch {
                try {
                    upload(pending)
                    // Uploads come before the wait, so attachments of queued messages go up in
                    // parallel; only the posts are ordered.
                    prev?.await()
                    if (items.none { it === pending }) return@launch
                    // upload has either set every image url or thrown, so checkNotNull holds here.
                    val urls = pending.images.map { checkNotNull(it.url) }
                    val (type, text, metadata) = pending.shape(urls, pending.voice?.url)
                    val body =
                        buildJsonObject {
                            put("content", text)
                            put("type", type)
                            metadata?.let { put("metadata", it) }
                            put("client_nonce", pending.nonce)
                        }
                    val reply = graph.api.post("/conversations/$conversationId/messages", body)
                    val message = decode(reply)
                    // Completing before confirm and deliver lets the next message post sooner. The
                    // second complete in finally then has no effect.
                    done.complete(Unit)
                    // A reply that does not decode as a Message just drops the item, and nothing
                    // is delivered.
                    if (message == null) {
                        items.remove(pending)
                        return@launch
                    }
                    // 服务端没回 nonce 就补上自己的。
                    val landed = if (message.clientNonce != null) message else message.copy(clientNonce = pending.nonce)
                    // confirm records the id-to-nonce key before removing the item, so a later
                    // push of the same message is recognised.
                    confirm(message = landed)
                    deliver(message = landed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // An item discarded meanwhile is not marked failed, and the listener gets the
                    // same text that is stored in error.
                    if (items.any { it === pending }) {
                        pending.error = e.userMessage()
                        pending.failed = true
                        listener?.onFailed(pending.error!!)
                    }
                } finally {
                    // Also runs on failure and cancellation, so a send that does not post still
                    // releases the next one.
                    done.complete(Unit)
                }
            }
    }

    /** 文件独立发送，不排进消息的队列。 */
    private fun runFile(pending: PendingMessage) {
        // A File item without file data is never started and stays in the list as it is.
        val file = pending.file ?: return
        pending.job =
            scope.launch {
                try {
                    val message =
                        if (file.selfTransfer) {
                            val payload =
                                sendSelfTransfer(
                                    graph = graph,
                                    context = graph.appContext,
                                    conversationId = conversationId,
                                    file = file,
                                    nonce = pending.nonce,
                                )
                            payload?.let { decode(it) }
                        } else {
                            file.sent = 0L
                            sendGroupFile(
                                graph = graph,
                                context = graph.appContext,
                                conversationId = conversationId,
                                picked = file.picked,
                                direct = file.direct,
                                onProgress = { file.sent = it },
                            ).message
                                ?.let { decode(it) }
                        }
                    if (items.none { it === pending }) return@launch
                    // 监听方已经有这条消息就不登记。
                    message?.let { if (listener?.has(it.id) != true) keys[it.id] = pending.nonce }
                    items.remove(pending)
                    message?.let { deliver(message = it) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Unlike run, a failure is only recorded on the item; onFailed is not called.
                    if (items.any { it === pending }) {
                        pending.error = e.userMessage()
                        pending.failed = true
                    }
                }
            }
    }

    private fun deliver(message: Message) {
        val currentListener = listener
        if (currentListener != null) return currentListener.onConfirmed(message)
        // 没有监听时，只补进已经有缓存的会话，按 id 排序。
        val cached = graph.messageCache.get(conversationId)
        // An empty cache is left alone, and an id already present is not added twice; otherwise
        // the message is merged in and the list is re-sorted by id.
        if (cached.isEmpty() || cached.any { it.id == message.id }) return
        graph.messageCache.put(conversationId, (cached + message).sortedBy { it.id })
    }

    private suspend fun upload(pending: PendingMessage) {
        val context = graph.appContext
        // coroutineScope waits for every image. If one upload throws, the rest are cancelled and
        // the exception reaches the caller's catch, while finished images keep their url for a
        // retry.
        coroutineScope {
            pending.images
                .filter { it.url == null }
                .map { image ->
                    async {
                        image.progress = 0f
                        val url =
                            uploadMessageImage(
                                graph = graph,
                                context = context,
                                uri = image.uri,
                                onProgress = { image.progress = it },
                            )
                        // 记下远端地址对应的本地图。
                        LocalImages.put(url, image.uri)
                        image.url = url
                    }
                }.awaitAll()
        }
        val voice = pending.voice
        // Voice goes up after the images and is skipped once its url is set.
        if (voice == null || voice.url != null) return
        val body =
            MultipartBody
                .Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    "voice.m4a",
                    ProgressBody(bytes = voice.bytes, type = "audio/mp4".toMediaType(), onProgress = null),
                ).build()
        // A reply without a string url throws, which run records as a failed send.
        voice.url =
            ((graph.api.upload("/uploads/message-voice", body) as? JsonObject)
                ?.get("url")
                ?.jsonPrimitive
                ?.contentOrNull)
                ?: error("上传没有返回地址")
    }

    /**
     * Any decoding failure becomes null instead of an exception.
     */
    private fun decode(element: JsonElement): Message? =
        runCatching { kcJson.decodeFromJsonElement(Message.serializer(), element) }.getOrNull()

    internal fun close() {
        // Stops every send in flight, text or file; clearing items and listener afterwards means
        // nothing is shown or reported later.
        scope.cancel()
        items.clear()
        listener = null
    }

    /**
     * Gets landed messages and failure text; while it is null, deliver writes to the message cache
     * instead.
     */
    internal interface Listener {
        fun onConfirmed(message: Message)

        /** 已经有这条消息时返回 true，文件发送成功后就不登记 key。 */
        fun has(messageId: Long): Boolean = false

        fun onFailed(reason: String)
    }
}
