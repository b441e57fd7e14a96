package ink.kuke.chat.feature.groupplus

import ink.kuke.chat.core.net.ApiException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** 接口错误码（如 "group_full"、"featured_limit"）；不是接口错误或没有错误码时为 null。 */
fun Throwable.getApiCode(): String? = (this as? ApiException)?.code

fun getApiCode(e: Throwable): String? = e.getApiCode()

/** 错误 detail 对象里 [key] 的整数值；detail 不是对象、没有这个键或不是整数时为 null。 */
fun ApiException.detailLong(key: String): Long? = ((detail as? JsonObject)?.get(key) as? JsonPrimitive)?.longOrNull
