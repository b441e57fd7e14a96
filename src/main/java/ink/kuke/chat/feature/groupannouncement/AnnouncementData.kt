/*
 * Pure helpers for group announcements: content limits, a relative timestamp label, a parser that
 * turns a system Message's JSON metadata into an AnnouncementCardMeta, and a manager-role check.
 * The parser reads fields through the private str helper and safe casts, so a missing or wrongly
 * typed field falls back to a default instead of throwing.
 */
package ink.kuke.chat.feature.groupannouncement

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.ui.parseInstant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// 单条公告最多 9 张图；文字上限 600。
const val ANNOUNCEMENT_MAX_IMAGES = 9
const val ANNOUNCEMENT_MAX_LENGTH = 600

// 公告时间：今天 / 昨天 / 同年 / 跨年四种格式；解析失败返回空串。
fun announcementTime(iso: String?): String {
    val instant = parseInstant(iso) ?: return ""
    // The message time and today both use the device's default zone, so the today and yesterday
    // cases follow local midnight.
    val zone = ZoneId.systemDefault()
    val date = instant.atZone(zone)
    val today = LocalDate.now(zone)
    val day = date.toLocalDate()
    return when {
        day == today -> "今天 ${date.format(Clock)}"
        day == today.minusDays(1) -> "昨天 ${date.format(Clock)}"
        // Any other day in the current year lands here, whether older than yesterday or later than
        // today; month and day are unpadded, while hours and minutes are two-digit.
        date.year == today.year -> date.format(SameYear)
        else -> date.format(OtherYear)
    }
}

private val SameYear = DateTimeFormatter.ofPattern("M月d日 HH:mm")
private val OtherYear = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")
private val Clock = DateTimeFormatter.ofPattern("HH:mm")

// ── 群公告消息卡 ────────────────────────────────────────────────────────────

// announcementCardOf 从系统消息里取出卡片数据；不是公告卡（或载荷残缺）返回 null。
// 公告卡走 type=system + metadata.system_event 分支。
fun announcementCardOf(message: Message): AnnouncementCardMeta? {
    if (message.type != "system") return null
    val meta = message.metadata ?: return null
    if (meta.str("system_event") != "group.announcement.card") return null
    // Only the event tag and this id are required; a missing or non-numeric id drops the card,
    // while the other fields fall back to defaults.
    val announcementID = (meta["announcement_id"] as? JsonPrimitive)?.longOrNull ?: return null
    return AnnouncementCardMeta(
        announcementId = announcementID,
        action = meta.str("action") ?: "created",
        summary = meta.str("summary").orEmpty(),
        imageUrl = meta.str("image_url").orEmpty().takeIf { it.isNotBlank() },
        imageThumbnailUrl = meta.str("image_thumbnail_url").orEmpty().takeIf { it.isNotBlank() },
        imageCount = (meta["image_count"] as? JsonPrimitive)?.intOrNull ?: 0,
        authorId = (meta["author_id"] as? JsonPrimitive)?.longOrNull,
        authorName = meta.str("author_name").orEmpty().takeIf { it.isNotBlank() } ?: message.senderName.orEmpty(),
        requireConfirm = (meta["require_confirm"] as? JsonPrimitive)?.booleanOrNull == true,
        deleted = (meta["deleted"] as? JsonPrimitive)?.booleanOrNull == true,
    )
}

/**
 * A JSON null gives null through contentOrNull; an object or array fails the cast and also gives
 * null.
 */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

fun isGroupManager(role: String?): Boolean = role == "owner" || role == "admin"
