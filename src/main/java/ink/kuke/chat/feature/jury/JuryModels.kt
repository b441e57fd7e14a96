/*
 * Reads the error code and named detail fields from an ApiException, returning null for any other
 * throwable. Also reads integer counts from a JSON object, defaulting to zero.
 */
package ink.kuke.chat.feature.jury

import ink.kuke.chat.core.net.ApiException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

fun Throwable.apiCode(): String? = (this as? ApiException)?.code

/** 从 ApiException.detail 里读一个具名字段。取不到返回 null，调用方自行兜底。 */
fun Throwable.apiField(name: String): String? =
    ((this as? ApiException)?.detail as? JsonObject)?.get(name)?.let { it as? JsonPrimitive }?.contentOrNull

/**
 * A null object, a missing key, or a non-primitive or non-integer value each give 0.
 */
fun JsonObject?.count(key: String): Int =
    this?.get(key)?.let { it as? JsonPrimitive }?.intOrNull ?: 0

/** [apiCode] and [apiField] for callers that pass the error. */
@JvmName("apiCodeOf")
fun apiCode(e: Throwable): String? = e.apiCode()

/**
 * The same-named extension functions compile to identical JVM signatures, so both plain wrappers
 * need JvmName to avoid a clash.
 */
@JvmName("apiFieldOf")
fun apiField(e: Throwable, name: String): String? = e.apiField(name)
