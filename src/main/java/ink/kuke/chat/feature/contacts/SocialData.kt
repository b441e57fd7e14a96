/*
 * Decodes loosely shaped JSON replies for the contacts feature through the shared kcJson instance,
 * and turns user presence and ISO timestamps into short display labels. asList pulls an array from
 * either a bare JSON array or an object's items or data field, and listOfUsers applies it to User.
 * friendsSlot binds a list of Friendship to a fixed key in ScreenCache. Two JsonElement extensions
 * read nullable string and int values.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.data.ScreenCache
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.ui.parseInstant
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Tolerant JSON-list decoding: a bare array, or an array under `items` (else `data`);
 *  elements that fail to decode are skipped. */
internal fun <T> asList(element: JsonElement, serializer: KSerializer<T>): List<T> {
    // The data field is tried only when items is absent: {"items":null,"data":[…]} finds JsonNull
    // under items, fails the JsonArray cast and returns an empty list.
    val arr = when (element) {
        is JsonArray -> element
        is JsonObject -> (element["items"] ?: element["data"]) as? JsonArray ?: return emptyList()
        else -> return emptyList()
    }
    // Each element is decoded on its own, so [good, {}, good] gives two items and a malformed
    // entry never fails the whole list.
    return arr.mapNotNull { runCatching { kcJson.decodeFromJsonElement(serializer, it) }.getOrNull() }
}

/**
 * Unlike asList, this throws when the element does not match the serializer.
 */
internal fun <T> decode(element: JsonElement, serializer: KSerializer<T>): T =
    kcJson.decodeFromJsonElement(serializer, element)

internal fun listOfUsers(element: JsonElement): List<User> = asList(element, User.serializer())

// Cached friends list, stored under the "contacts.friends" key.
internal fun friendsSlot(cache: ScreenCache): CacheSlot<List<Friendship>> =
    cache.slot("contacts.friends", ListSerializer(Friendship.serializer()))

/** A user's own `presenceText` when non-blank, otherwise a label derived from
 *  `presenceStatus`. */
internal fun presenceLabel(user: User?): String {
    // A null user or whitespace-only text yields an empty string here, so the status label is
    // used.
    val custom = user?.presenceText?.trim().orEmpty()
    if (custom.isNotEmpty()) return custom
    // A null user, null status or unknown status all fall to the default label.
    return when (user?.presenceStatus) {
        "gaming" -> "游戏中"
        "dnd" -> "请勿打扰"
        "away" -> "离开"
        "busy" -> "忙碌"
        "creating" -> "正在创作"
        "custom" -> "自定义"
        else -> "在线"
    }
}

/** Short, local relative time: minutes/hours, then month-day. */
internal fun relativeTime(iso: String?): String {
    val instant = parseInstant(iso) ?: return ""
    // A future timestamp is clamped to 0 and shows as the first label; toMinutes truncates, so 59
    // min 59 s counts as 59.
    val diffMinutes = Duration.between(instant, Instant.now()).toMinutes().coerceAtLeast(0)
    return when {
        diffMinutes < 1 -> "刚刚"
        diffMinutes < 60 -> "${diffMinutes}分钟前"
        // Integer division: 150 minutes shows 2 hours; from 1440 minutes the month/day date in the
        // device zone is shown.
        diffMinutes < 60 * 24 -> "${diffMinutes / 60}小时前"
        else -> DateTimeFormatter.ofPattern("MM/dd")
            .format(instant.atZone(java.time.ZoneId.systemDefault()))
    }
}

/**
 * JsonNull is itself a JsonPrimitive, so it is excluded explicitly; objects and arrays give null.
 */
internal val JsonElement?.stringOrNull: String?
    get() = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

/**
 * Objects, arrays and primitives whose content is not an in-range integer give null.
 */
internal val JsonElement?.intValue: Int?
    get() = (this as? JsonPrimitive)?.intOrNull
