/*
 * Holds the announcement form values and turns them into a JSON object with snake_case keys,
 * trimming the content text and keeping image URLs in list order.
 */
package ink.kuke.chat.feature.groupannouncement

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

data class AnnouncementDraft(
    val content: String,
    val images: List<String>,
    val pinned: Boolean,
    val popup: Boolean,
    val requireConfirm: Boolean,
    val sendToNewMembers: Boolean,
    val guideNickname: Boolean,
) {
    fun toJson(): JsonObject = buildJsonObject {
        // Only the content is trimmed, so text made only of whitespace goes out as an empty
        // string.
        put("content", content.trim())
        putJsonArray("images") { images.forEach { add(JsonPrimitive(it)) } }
        put("pinned", pinned)
        put("popup", popup)
        put("require_confirm", requireConfirm)
        put("send_to_new_members", sendToNewMembers)
        put("guide_nickname", guideNickname)
    }
}
