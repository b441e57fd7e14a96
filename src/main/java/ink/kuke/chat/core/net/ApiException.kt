/*
 * Carries the status, detail code, message and raw detail of a failed response. Because it extends
 * IOException, a when that checks IOException first would catch it. Two computed properties turn
 * 403 ban codes into Suspension or DeviceBan values, rebuilt on every read.
 */
package ink.kuke.chat.core.net

import java.io.IOException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class ApiException(
    val status: Int,
    val code: String?,
    override val message: String,
    val detail: JsonElement?,
) : IOException(message) {
    // 账号封禁应答（403 account_suspended）：detail = {reason, banned_until, permanent}。
    val suspension: Suspension?
        get() {
            // Needs both status 403 and this exact code; without an object detail no Suspension is
            // produced.
            if (status != 403 || code != "account_suspended") return null
            val obj = detail as? JsonObject ?: return null
            // These reads require primitive fields; a JSON null gives null, but an object or array
            // throws.
            return Suspension(
                message = message,
                reason = obj["reason"]?.jsonPrimitive?.contentOrNull,
                bannedUntil = obj["banned_until"]?.jsonPrimitive?.contentOrNull,
                permanent = obj["permanent"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        }

    // 设备封禁应答（403 device_banned）；detail 缺失时各字段为空。
    val deviceBan: DeviceBan?
        get() {
            if (status != 403 || code != "device_banned") return null
            // Unlike suspension, a missing or non-object detail still yields a DeviceBan with null
            // fields and permanent false.
            val obj = detail as? JsonObject
            return DeviceBan(
                message = message,
                reason = (obj?.get("reason") as? JsonPrimitive)?.contentOrNull,
                expiresAt = (obj?.get("expires_at") as? JsonPrimitive)?.contentOrNull,
                permanent = (obj?.get("permanent") as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }
}
