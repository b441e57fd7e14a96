/*
 * Turns loosely typed gift API JSON into gift, item, user, record, catalog, page and wall values,
 * and builds the Chinese text for unboxing and failed sends. Malformed fields fall back to
 * defaults, and only a missing id or missing structured gift or item rejects an entry. The small
 * JsonObject accessors return null for an absent key or the wrong JSON shape, and every parser
 * adds its fallbacks on top of them. Records and wall entries reuse parseGiftRef and
 * parseGiftItemRef, and the catalog and page parsers skip whatever those reject.
 */
package ink.kuke.chat.feature.gifts

import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.shop.formatCoins
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

const val DefaultCharmLabel = "心意值"

internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject
/**
 * Only string primitives count here, so a numeric "key" yields null; num, long and bool read the
 * primitive's content instead, so a quoted "5" still parses as a number.
 */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
internal fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
/**
 * longOrNull fails on fractional content, so an id such as 3.5 is rejected and the calling parser
 * returns null.
 */
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

/**
 * toInt truncates, so 2.9 becomes tier 2; null, 0, 4 and every other value fall back to tier 1.
 */
private fun tierOf(value: Double?): Int = when (value?.toInt()) {
    2 -> 2
    3 -> 3
    else -> 1
}

/** 解析 payload 里的精简 gift。key 为空返回 null。 */
fun parseGiftRef(element: JsonElement?): GiftRef? {
    val o = element.obj() ?: return null
    val key = o.str("key")?.takeIf { it.isNotEmpty() } ?: return null
    // The price is clamped at zero before truncation, so -5 becomes 0 and 12.7 becomes 12.
    return GiftRef(
        key = key,
        name = o.str("name")?.trim()?.takeIf { it.isNotBlank() } ?: "礼物",
        icon = o.str("icon").orEmpty(),
        price = (o.num("price") ?: 0.0).coerceAtLeast(0.0).toInt(),
        tier = tierOf(o.num("tier")),
    )
}

fun parseGiftItemRef(element: JsonElement?): GiftItemRef? {
    val o = element.obj() ?: return null
    val sku = o.str("sku")?.takeIf { it.isNotEmpty() } ?: return null
    // durationDays is null when missing, zero or negative, which termLabel shows as permanent.
    return GiftItemRef(
        sku = sku,
        name = o.str("name")?.trim()?.takeIf { it.isNotBlank() } ?: "装扮",
        category = o.str("category").orEmpty(),
        style = o["style"],
        durationDays = o.num("duration_days")?.toInt()?.takeIf { it > 0 },
    )
}

fun parseGiftUser(element: JsonElement?): GiftUser? {
    val o = element.obj() ?: return null
    val id = o.long("id") ?: return null
    // The name falls back from nickname to display_name to username, and finally to a label built
    // from the id, so it is never blank.
    return GiftUser(
        id = id,
        name = o.str("nickname")?.takeIf { it.isNotBlank() }
            ?: o.str("display_name")?.takeIf { it.isNotBlank() }
            ?: o.str("username")?.takeIf { it.isNotBlank() }
            ?: "用户 $id",
        avatarUrl = o.str("avatar_url"),
        charm = o.num("charm")?.toInt()?.coerceAtLeast(0),
        birthday = o.bool("is_birthday_today") == true,
    )
}

fun parseGiftRecord(element: JsonElement?): GiftRecord? {
    val o = element.obj() ?: return null
    val id = o.long("id") ?: return null
    // Any kind other than "item", including a missing one, is treated as a gift.
    val kind = if (o.str("kind") == "item") "item" else "gift"
    val gift = parseGiftRef(o["gift"])
    val item = parseGiftItemRef(o["item"])
    // 类型对应的结构化信息缺失时丢弃。
    if ((kind == "gift" && gift == null) || (kind == "item" && item == null)) return null
    // Only the ref matching the kind is kept. Item records always count 1. Gift counts default to
    // 1 and are floored at 1, so 0 or -3 become 1.
    return GiftRecord(
        id = id,
        kind = kind,
        gift = if (kind == "gift") gift else null,
        item = if (kind == "item") item else null,
        count = if (kind == "item") 1 else (o.num("count")?.toInt() ?: 1).coerceAtLeast(1),
        amount = (o.num("amount") ?: 0.0).coerceAtLeast(0.0).toInt(),
        fromUser = parseGiftUser(o["from_user"]),
        toUser = parseGiftUser(o["to_user"]),
        conversationId = o.long("conversation_id"),
        messageId = o.long("message_id"),
        message = o.str("message")?.trim()?.takeIf { it.isNotBlank() },
        onBirthday = o.bool("on_birthday") == true,
        createdAt = o.str("created_at").orEmpty(),
    )
}

/** is_active 不为 false 且有价格的礼物按 sort 升序；limits 缺失走默认。 */
internal fun parseCatalog(element: JsonElement?): GiftCatalog {
    // A missing or non-object root becomes an empty object, giving a disabled catalog with no
    // gifts, the default charm label and the default limits.
    val o = element.obj() ?: JsonObject(emptyMap())
    val limits = o["limits"].obj()
    val gifts = o.arr("gifts")
        ?.mapNotNull { node ->
            val go = node.obj() ?: return@mapNotNull null
            // Only an explicit false drops a gift; a missing is_active keeps it.
            if (go.bool("is_active") == false) return@mapNotNull null
            val ref = parseGiftRef(go) ?: return@mapNotNull null
            // Gifts whose clamped price is zero, including those missing a price, are left out of
            // the catalog.
            if (ref.price <= 0) return@mapNotNull null
            // A missing sort counts as 0. sortedBy is stable, so gifts with equal sort values keep
            // their server order.
            ref to (go.num("sort") ?: 0.0)
        }
        ?.sortedBy { it.second }
        ?.map { it.first }
        .orEmpty()
    return GiftCatalog(
        enabled = o.bool("enabled") == true,
        charmLabel = o.str("charm_label")?.trim()?.takeIf { it.isNotBlank() } ?: DefaultCharmLabel,
        gifts = gifts,
        limits = GiftLimits(
            messageMax = limits.positiveInt("message_max", 60),
            countMax = limits.positiveInt("count_max", 99),
            dailySendLimit = limits.positiveInt("daily_send_limit", 200),
        ),
        sentToday = o.num("sent_today")?.toInt() ?: 0,
    )
}

/**
 * Falls back to the default when the limits object is absent, the key is missing, or the value
 * truncates to zero or less; for example, message_max 0.5 gives 60.
 */
private fun JsonObject?.positiveInt(key: String, default: Int): Int =
    this?.num(key)?.toInt()?.takeIf { it > 0 } ?: default

/** items 跳过不合法的，total 缺省取条目数，sum 至少 0。 */
internal fun parseRecordPage(element: JsonElement?): GiftRecordPage {
    val o = element.obj() ?: JsonObject(emptyMap())
    // total defaults to the number of records that survived parsing, not to the raw array length.
    val items = o.arr("items")?.mapNotNull { parseGiftRecord(it) }.orEmpty()
    return GiftRecordPage(
        items = items,
        total = o.num("total")?.toInt() ?: items.size,
        sum = (o.num("sum") ?: 0.0).coerceAtLeast(0.0).toInt(),
    )
}

/** 非法项返回 null。 */
internal fun parseWallEntry(element: JsonElement?): GiftWallEntry? {
    val o = element.obj() ?: return null
    // Same kind rules as parseGiftRecord but no id is required, and item entries keep their count
    // instead of being forced to 1.
    val kind = if (o.str("kind") == "item") "item" else "gift"
    val gift = parseGiftRef(o["gift"])
    val item = parseGiftItemRef(o["item"])
    if ((kind == "gift" && gift == null) || (kind == "item" && item == null)) return null
    return GiftWallEntry(
        kind = kind,
        gift = if (kind == "gift") gift else null,
        item = if (kind == "item") item else null,
        count = (o.num("count")?.toInt() ?: 1).coerceAtLeast(1),
        lastAt = o.str("last_at").orEmpty(),
    )
}

// ---------- 拆礼弹层文案 ----------

/** 拆礼弹层展示用的“东西”标签。 */
fun giftThingLabel(kind: String, gift: GiftRef?, item: GiftItemRef?, count: Int): String {
    // The item branch ignores count; a frame named X yields "头像框「X」".
    if (kind == "item" && item != null) {
        return categoryLabel(item.category) + "「${item.name}」"
    }
    val name = gift?.name ?: "礼物"
    // A count of 3 appends " ×3"; a count of 1 or less shows the bare name.
    return if (count > 1) "$name ×$count" else name
}

fun categoryLabel(category: String): String = when (category) {
    "frame" -> "头像框"
    "bubble" -> "气泡"
    else -> "装扮"
}

fun termLabel(durationDays: Int?): String = if (durationDays != null) {
    "限时 $durationDays 天"
} else {
    "永久"
}

// ---------- 金币 / 错误文案 ----------

fun coins(value: Int): String = formatCoins(value.toDouble())

/**
 * 把送礼失败码翻译成提示文案。
 * 第一个分量是错误码。
 */
fun describeSendGiftError(error: Throwable, targetName: String): Pair<String?, String> {
    // Errors that are not ApiException get a null code and their generic user message.
    if (error !is ApiException) return null to error.userMessage()
    val detail = error.detail as? JsonObject
    val text = when (error.code) {
        "not_giftable" -> "这件商品现在不能送：已经下架、过了销售期，或者本来就不出售。"
        "invalid_gift" -> "这个礼物已经下架了，换一个吧。"
        "invalid_target" -> "不能送给这个人：不能送给自己，或者对方的账号已经不存在。"
        "invalid_count" -> "数量不对：要是正整数，并且在上限以内。"
        "not_member" -> "你或者对方已经不在这个会话里了，在这里送不了。"
        "blocked" -> "$targetName 把你拉黑了，送不了礼物。"
        "ccw_not_bound" -> "还没有绑定 CCW 账号，绑定后才能送礼物。"
        "muted" -> "你正在禁言中，不能送礼物。"
        "disabled" -> "礼物功能现在关着，暂时送不了。"
        "daily_limit" -> "今天送礼物的次数用完了，明天再来。"
        "insufficient_balance" -> {
            // Only a positive shortfall is quoted; zero, a negative value or a missing detail
            // gives the plain message.
            val shortfall = detail?.num("shortfall")?.takeIf { it > 0 }
            if (shortfall != null) "金币不够，还差 ${formatCoins(shortfall)} 个。" else "金币不够。"
        }
        "verification_unavailable" -> "现在连不上 CCW，没法核实你的余额，稍后再试。这次没有扣币。"
        "message_rejected" -> "留言没有通过审核，改一改再送。"
        "recipient_owns" -> "$targetName 已经永久拥有这件装扮了，换一件送吧。"
        else -> when {
            // Unknown codes with a 5xx status get the server-error text; otherwise the exception
            // message is used if it is not blank.
            error.status >= 500 -> "服务器开小差了，稍后再试。这次没有扣币。"
            else -> error.message?.takeIf { it.isNotBlank() } ?: "礼物没有送出去，稍后再试。"
        }
    }
    return error.code to text
}

/** 取错误 detail 里的最新余额。 */
fun ApiException.verifiedBalance(): Double? =
    (detail as? JsonObject)?.num("balance")
