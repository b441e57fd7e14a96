/*
 * Keeps the latest messages of each conversation in a memory map, backed by one JSON file per
 * conversation that is written after a delay. The init block collects realtime events and folds
 * created and recalled messages into conversations that already have cached data. Every change
 * goes through put, which updates memory at once and debounces the disk write per conversation
 * through the writers map. get fills memory from disk on a miss. remove and clear drop memory,
 * pending writes and files together.
 */
package ink.kuke.chat.core.data

import android.content.Context
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.realtime.RealtimeClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement

/**
 * 消息本地缓存。
 * <ul>
 *   <li>每个会话只保留最后 [KEEP] 条消息</li>
 *   <li>两层：内存 ConcurrentHashMap + 磁盘 JSON</li>
 *   <li>实时事件自动追加/撤回（仅对已有缓存的会话生效）</li>
 * </ul>
 */
class MessageCache(
    context: Context,
    private val scope: CoroutineScope,
    realtime: RealtimeClient,
) {
    private companion object { const val KEEP = 60 }

    private val dir = File(context.applicationContext.filesDir, "message-cache").apply { mkdirs() }

    private val memory = ConcurrentHashMap<Long, List<Message>>()
    private val writers = ConcurrentHashMap<Long, Job>()

    init {
        scope.launch {
            realtime.events.collect { evt ->
                when (evt.type) {
                    "message.created" -> {
                        val m = decode(evt.data) ?: return@collect
                        val list = memory[m.conversationId] ?: loadDisk(m.conversationId)
                        // An empty list means nothing is cached for this conversation, so the
                        // event is dropped rather than starting a one-message cache.
                        if (list.isEmpty()) return@collect
                        // Duplicate ids are skipped; otherwise the message is appended and the
                        // list re-sorted by id before put trims it to KEEP.
                        if (list.any { it.id == m.id }) return@collect
                        put(m.conversationId, (list + m).sortedBy { it.id })
                    }
                    "message.recalled" -> {
                        val m = decode(evt.data) ?: return@collect
                        val list = memory[m.conversationId] ?: loadDisk(m.conversationId)
                        if (list.none { it.id == m.id }) return@collect
                        put(m.conversationId, list.map {
                            // A recall without recalledAt keeps the stored value.
                            if (it.id == m.id) it.copy(recalledAt = m.recalledAt ?: it.recalledAt) else it
                        })
                    }
                }
            }
        }
    }

    private fun decode(el: JsonElement): Message? = runCatching {
        kcJson.decodeFromJsonElement(Message.serializer(), el)
    }.getOrNull()

    /**
     * A missing, unreadable or undecodable file yields an empty list.
     */
    private fun loadDisk(conversationId: Long): List<Message> = runCatching {
        val f = File(dir, "$conversationId.json")
        if (!f.exists()) emptyList()
        else kcJson.decodeFromString(ListSerializer(Message.serializer()), f.readText())
    }.getOrDefault(emptyList())

    /** 取会话缓存（最多 KEEP 条）：内存优先，未命中则磁盘读。 */
    fun get(conversationId: Long): List<Message> {
        memory[conversationId]?.let { return it }
        val disk = loadDisk(conversationId)
        if (disk.isNotEmpty()) memory[conversationId] = disk
        return disk
    }

    /** 写入缓存（自动截断至 [KEEP] 条），延迟 800ms 落盘，新写入会取消尚未完成的上一次落盘。 */
    fun put(conversationId: Long, messages: List<Message>) {
        val capped = messages.takeLast(KEEP)
        // Only an empty input list is empty after trimming, and it is not stored, so put cannot
        // clear a cached conversation.
        if (capped.isEmpty()) return
        memory[conversationId] = capped
        // Cancelling the pending job means that when puts come less than 800 ms apart, only the
        // last list reaches disk.
        writers[conversationId]?.cancel()
        writers[conversationId] = scope.launch(Dispatchers.IO) {
            delay(800)
            runCatching {
                File(dir, "$conversationId.json").writeText(
                    kcJson.encodeToString(ListSerializer(Message.serializer()), capped),
                )
            }
        }
    }

    fun remove(conversationId: Long) {
        memory.remove(conversationId)
        writers.remove(conversationId)?.cancel()
        File(dir, "$conversationId.json").delete()
    }

    fun clear() {
        memory.clear()
        writers.values.forEach { it.cancel() }
        writers.clear()
        dir.listFiles()?.forEach { it.delete() }
    }
}
