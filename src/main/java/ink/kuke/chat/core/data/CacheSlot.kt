/*
 * Binds one ScreenCache key, using the serializer when given and a plain cast otherwise.
 */
package ink.kuke.chat.core.data

import kotlinx.serialization.KSerializer

/** 单个键的便捷句柄。 */
class CacheSlot<T : Any>(
    private val cache: ScreenCache,
    val key: String,
    private val serializer: KSerializer<T>? = null,
) {
    @Suppress("UNCHECKED_CAST")
    fun get(): T? = if (serializer != null) cache.get(key, serializer) else cache.get(key) as? T

    fun put(value: T?) {
        // Null is ignored, so this never clears an entry.
        if (value == null) return
        if (serializer != null) cache.put(key, value, serializer) else cache.put(key, value)
    }
}
