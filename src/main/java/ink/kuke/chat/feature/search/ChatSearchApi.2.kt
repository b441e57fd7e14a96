package ink.kuke.chat.feature.search

import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject

internal fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.long(key: String): Long? = (get(key) as? JsonPrimitive)?.longOrNull

internal fun parseConversation(obj: JsonObject?): SearchConversation? {
    if (obj == null) return null
    // An entry without a numeric id is dropped.
    val id = obj.long("id") ?: return null
    val directUser = obj["direct_user"].obj()?.let {
        // A malformed direct_user decodes to null instead of dropping the whole conversation.
        kotlin.runCatching { kcJson.decodeFromJsonElement(User.serializer(), it) }.getOrNull()
    }
    val type = obj.str("type")
    // The user's own device conversation gets a fixed title and no peer
    if (type == "self") {
        return SearchConversation(
            id = id,
            isGroup = false,
            title = "\u6211\u7684\u7535\u8111",
            avatarUrl = null,
            plusTier = "free",
            directPeer = null,
            isSelfDevice = true,
        )
    }
    // Blank titles are skipped. The fallback order is display_title, then title, then the peer's
    // display name, then a label built from the id.
    val title = obj.str("display_title")?.takeIf(String::isNotBlank)
        ?: obj.str("title")?.takeIf(String::isNotBlank)
        ?: directUser?.displayName
        ?: "\u4f1a\u8bdd $id"
    return SearchConversation(
        id = id,
        isGroup = type == "group",
        title = title,
        avatarUrl = obj.str("avatar_url") ?: directUser?.avatarUrl,
        plusTier = obj.str("plus_tier") ?: "free",
        directPeer = directUser,
    )
}

/**
 * This is form encoding, so a space becomes "+" rather than "%20". For example, "a b" becomes
 * "a+b".
 */
internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
