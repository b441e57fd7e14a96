/*
 * Caches screen data per signed-in user. Values live in a concurrent in-memory map under keys
 * prefixed with the user id. The serializer overloads also mirror values to JSON files under dir,
 * one folder per user, so a later get can reload them once the map no longer has them. Writes
 * reach memory at once and disk in the background.
 */
package ink.kuke.chat.core.data

import ink.kuke.chat.core.net.kcJson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

/**
 * 页面缓存：按当前用户分区的内存表；带序列化器写入的值另存一份 JSON 到 [dir]，重启后可读回。
 */
class ScreenCache(
    private val dir: File,
    private val scope: CoroutineScope,
    private val currentUserId: () -> Long?,
) {
    private val memory = ConcurrentHashMap<String, Any>()

    private fun scoped(key: String) = "${currentUserId() ?: 0L}/$key"

    /**
     * Example: "42/home:tab" becomes dir/42/home_tab.json. A slash inside the key itself is also
     * replaced, so "42/a/b" maps to 42/a_b.json.
     */
    private fun file(scopedKey: String) =
        File(dir, scopedKey.substringBefore('/') + "/" + scopedKey.substringAfter('/').replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")

    fun get(key: String): Any? = memory[scoped(key)]

    fun <T : Any> get(key: String, serializer: KSerializer<T>): T? {
        val k = scoped(key)
        @Suppress("UNCHECKED_CAST")
        (memory[k] as? T)?.let { return it }
        // A missing or undecodable file gives null; a decoded value is put back into memory so the
        // next read skips the disk.
        val value = runCatching { kcJson.decodeFromString(serializer, file(k).readText()) }.getOrNull() ?: return null
        memory[k] = value
        return value
    }

    fun put(key: String, value: Any) {
        memory[scoped(key)] = value
    }

    fun <T : Any> put(key: String, value: T, serializer: KSerializer<T>) {
        val k = scoped(key)
        memory[k] = value
        // Write errors are dropped, so the file may lag behind or be missing while memory already
        // holds the value.
        scope.launch(Dispatchers.IO) {
            runCatching { file(k).apply { parentFile?.mkdirs() }.writeText(kcJson.encodeToString(serializer, value)) }
        }
    }

    fun remove(key: String) {
        val k = scoped(key)
        memory.remove(k)
        file(k).delete()
    }

    fun <T : Any> slot(key: String, serializer: KSerializer<T>? = null): CacheSlot<T> = CacheSlot(this, key, serializer)

    // One clear at a time: sign-outs from calls refused together each clear the cache, and a walk
    // that finds its folder gone under it fails.
    @Synchronized
    fun clear() {
        // Clears every user's partition, not only the current user's, because neither step goes
        // through scoped.
        memory.clear()
        dir.deleteRecursively()
    }
}

/** 带类型读取：`screenCache.get<T>(key)`。 */
inline fun <reified T : Any> ScreenCache.get(key: String): T? = get(key) as? T

/** [ScreenCache.slot] for callers that pass the cache: `slot(graph.screenCache, "home")`. */
fun <T : Any> slot(cache: ScreenCache, key: String, serializer: KSerializer<T>? = null): CacheSlot<T> =
    cache.slot(key, serializer)
