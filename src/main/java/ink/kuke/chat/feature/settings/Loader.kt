/*
 * Holds Compose-observable state for one suspend fetch. It starts Ready from the optional cache
 * slot, otherwise Loading. load() runs the fetch in the given scope and cancels any earlier job
 * first. reload() runs the fetch in the caller's coroutine instead, and mutate() edits the data
 * locally. Every successful fetch and every mutation is also put into the cache.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Loader<T>(private val scope: CoroutineScope, private val cache: CacheSlot<T & Any>? = null, private val fetch: suspend () -> T) {
    /**
     * A cached value lets the first frame show data instead of Loading.
     */
    var state: Load<T> by mutableStateOf(cache?.get()?.let { Load.Ready(it) } ?: Load.Loading)
        private set
    var refreshing: Boolean by mutableStateOf(false)
        private set
    var lastError: String? by mutableStateOf(null)
        private set
    val data: T? get() = (state as? Load.Ready<T>)?.data
    private var job: Job? = null

    /** silent=true：后台静默刷新，不闪「刷新中」。 */
    fun load(silent: Boolean = false) {
        job?.cancel()
        job = scope.launch {
            // Read before fetching: if data already exists, a failure keeps it and only sets
            // lastError; if not, state becomes Failed.
            val hadData = state is Load.Ready
            if (hadData) {
                if (!silent) refreshing = true
            } else state = Load.Loading
            runCatching { fetch() }
                .onSuccess { v ->
                    state = Load.Ready(v)
                    lastError = null
                    cache?.put(v)
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    lastError = e.userMessage()
                    if (!hadData) state = Load.Failed(e.userMessage())
                }
            refreshing = false
        }
    }

    /** 对当前数据做纯函数变换，并写回缓存。 */
    fun mutate(change: (T) -> T) {
        // Does nothing unless the state is Ready, for example during the first Loading or after
        // Failed.
        val cur = data ?: return
        val next = change(cur)
        state = Load.Ready(next)
        cache?.put(next)
    }

    /** 立即重取并等到结果：成功时写入并返回新数据；失败返回 null，已有数据保留。 */
    suspend fun reload(): T? {
        job?.cancel()
        // A cancelled job skips its own reset to false, so the flag is cleared here.
        refreshing = false
        val v = runCatching { fetch() }.getOrElse { e ->
            if (e is CancellationException) throw e
            lastError = e.userMessage()
            return null
        }
        state = Load.Ready(v)
        lastError = null
        cache?.put(v)
        return v
    }

    /** 丢掉当前数据，改为显示错误 [message]。 */
    fun setError(message: String) {
        job?.cancel()
        refreshing = false
        lastError = message
        state = Load.Failed(message)
    }
}
