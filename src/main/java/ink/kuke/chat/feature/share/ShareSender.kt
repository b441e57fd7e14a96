/*
 * Shares one payload to several conversations in stages. Attachments are first copied into a fresh
 * cache batch off the main thread. Targets without a conversation id are then resolved by opening
 * a direct chat. On the main thread, text, images, files and the note are queued through a
 * ChatController for each target. Entries newly added to the outboxes go to a background watcher,
 * which deletes cached files as those entries leave their queues. Copy and resolve failures become
 * readable strings returned in the ShareOutcome.
 */
package ink.kuke.chat.feature.share

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.ChatController
import ink.kuke.chat.feature.chat.ConversationOutbox
import ink.kuke.chat.feature.chat.PendingMessage
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.groupfiles.PickedFile
import ink.kuke.chat.feature.groupplus.FileQuota
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 把分享内容逐个发给所选会话，发送结束后回收分享缓存。
 */
object ShareSender {

    /** 没有群文件配额时的文件上限（100 MB） */
    const val DEFAULT_MAX_FILE = 100L * 1024 * 1024

    private const val TAG = "ShareSender"

    /** 发送后最多盯队列这么久（6 小时） */
    private const val WATCH_MS = 6L * 60 * 60 * 1000

    suspend fun send(
        context: Context,
        graph: AppGraph,
        payload: SharePayload,
        jobs: List<ShareJob>,
        note: String,
    ): ShareOutcome {
        val appContext = context.applicationContext
        val errors = mutableListOf<String>()

        // One batch per call, so a single deleteBatch can remove every copy made here.
        val batch = withContext(Dispatchers.IO) { ShareCache.newBatch(appContext) }
        val images = mutableListOf<PickedFile>()
        val files = hashMapOf<ShareItem, PickedFile>()
        withContext(Dispatchers.IO) {
            // Images are copied only if there is at least one target, and always under a fixed 40
            // MB cap rather than the per-target file limit. A failed copy drops that image and
            // records an error.
            if (jobs.isNotEmpty()) {
                for (item in payload.images) {
                    runCatching { ShareCache.copy(appContext, batch, item, 40L * 1024 * 1024) }
                        .onSuccess { images += it }
                        .onFailure { errors += shareMessage(it) }
                }
            }
            // 同一个文件发往多个会话时只复制一次，按这些会话里最大的上限复制
            for (item in jobs.flatMap { it.files }.distinct()) {
                // A file shared to targets with limits of 20 MB and 100 MB is copied once under
                // 100 MB; the 20 MB target filters it out again when choosing files.
                val limit = jobs.filter { item in it.files }.maxOf { it.fileLimit }
                runCatching { ShareCache.copy(appContext, batch, item, limit) }
                    .onSuccess { files[item] = it }
                    .onFailure { errors += shareMessage(it) }
            }
        }

        // 没有会话 id 的目标现场打开私聊；拿不到的记一条原因后跳过
        val resolved = jobs.mapNotNull { job ->
            val cid = job.target.conversationId ?: runCatching {
                val api = SocialApi(graph.api)
                // A target with neither a conversation id nor a user id is skipped without an
                // error message.
                val userId = job.target.userId ?: return@mapNotNull null
                api.openDirect(userId)
            }.onFailure { ce ->
                if (ce is CancellationException) throw ce
                errors += "${job.target.name}：${userMessage(ce)}"
            }.getOrNull()
            cid?.let { job to it }
        }

        val sentIds = mutableListOf<Long>()
        val tracked = mutableListOf<Pair<ConversationOutbox, PendingMessage>>()
        withContext(Dispatchers.Main.immediate) {
            for ((job, cid) in resolved) {
                val chat = ChatController(graph, cid, graph.scope)
                val outbox = chat.outbox
                // 记下发送前已在队列里的条目，之后只盯本次新入队的
                val were = outbox.items.toList()
                val text = payload.text.trim()
                // 图片每 9 张一段，正文只挂在第一段
                val chunks = images.map { it.uri }.chunked(ChatController.MAX_IMAGES)
                var sent = false
                if (chunks.isEmpty()) {
                    sent = if (text.isNotEmpty()) chat.sendText(text) else false
                } else {
                    chunks.forEachIndexed { i, chunk ->
                        sent = chat.sendImages(chunk, if (i == 0) text else "") || sent
                    }
                }
                // Files whose copy failed, or whose size exceeds this target's limit, are left out
                // silently.
                val pick = job.files.mapNotNull { f ->
                    files[f]?.takeIf { it.size <= job.fileLimit }
                }
                if (pick.isNotEmpty()) {
                    // Self targets use sendSelfFiles, and job.direct is ignored for them.
                    sent = (if (job.target.self) chat.sendSelfFiles(pick) else chat.sendFiles(pick, job.direct)) || sent
                }
                // 留言只跟在真正发出了内容的会话后面
                if (sent && note.isNotBlank()) chat.sendText(note.trim())
                outbox.items.filter { item -> were.none { it === item } }.forEach { tracked += outbox to it }
                if (sent) {
                    sentIds += cid
                    // Only conversations that actually received content are reported to the share
                    // shortcuts.
                    ShareShortcuts.reportUsed(appContext, cid)
                }
            }
        }
        // 没有入队条目就直接清掉这批缓存，否则等队列发完再清
        if (tracked.isEmpty()) withContext(Dispatchers.IO) { ShareCache.deleteBatch(batch) }
        else watch(appContext, graph, tracked, batch)
        // Returns at once; any watching continues in graph.scope after the caller is gone.
        return ShareOutcome(sentIds, errors)
    }

    /**
     * 盯着发出去的条目：离开队列的条目删掉它的缓存文件；全部失败时提示一次；
     * 全部清完且没有条目还引用本地图片时删掉整批缓存。
     */
    private fun watch(
        context: Context,
        graph: AppGraph,
        tracked: List<Pair<ConversationOutbox, PendingMessage>>,
        batch: File,
    ) {
        graph.scope.launch(Dispatchers.Main) {
            val start = System.currentTimeMillis()
            // Only messages carrying a picked file URI are mapped; each URI is a cache file to
            // delete on its own.
            val uris = tracked.mapNotNull { (_, message) ->
                message.file?.picked?.uri?.let { message to it }
            }.toMap(HashMap<PendingMessage, Uri>())
            var warned = false
            // Polls every 2 seconds for at most WATCH_MS.
            while (System.currentTimeMillis() - start < WATCH_MS) {
                delay(2_000)
                // An entry is still pending while its own outbox holds that same object.
                val pending = tracked.filter { (outbox, message) -> outbox.items.any { it === message } }
                val done = uris.keys.filter { message -> pending.none { it.second === message } }
                for (message in done) {
                    val uri = uris.remove(message)
                    if (uri != null) withContext(Dispatchers.IO) { ShareCache.delete(context, uri) }
                }
                // Runs at most once. When nothing is pending, all() is true, so warned is set but
                // no toast is shown because size is 0.
                if (!warned && pending.all { it.second.failed }) {
                    val size = pending.size
                    if (size > 0) {
                        Toast.makeText(
                            context,
                            "分享的内容有 " + size + " 条没发出去，进入聊天点一下重发",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    warned = true
                }
                if (pending.isEmpty()) break
            }
            // If the time limit ends with entries still queued, or a tracked message still has
            // local images, the batch is kept.
            if (uris.isEmpty() && tracked.none { it.second.hasLocalImages }) {
                withContext(Dispatchers.IO) { ShareCache.deleteBatch(batch) }
            }
        }
    }

    /** 按群文件配额给出不可上传的原因（可为空）和单个文件上限 */
    fun fileRule(quota: FileQuota?): Pair<String?, Long> {
        // A missing quota or a null state means no restriction and the default 100 MB limit.
        val state = quota?.state ?: return null to DEFAULT_MAX_FILE
        // Any state other than "active" gives a limit of 0 together with a reason.
        return when (state) {
            "active" -> null to quota.maxFileBytes
            "grace" -> "群升级已到期，群文件暂停上传" to 0L
            else -> "群文件需要群升级 Pro 及以上" to 0L
        }
    }

    /**
     * A ShareCopyError's own message is shown directly; other errors are logged and then mapped
     * through userMessage.
     */
    private fun shareMessage(t: Throwable): String =
        if (t is ShareCopyError) t.message ?: "读不到附件"
        else {
            Log.w(TAG, "share failed", t)
            userMessage(t)
        }
}
