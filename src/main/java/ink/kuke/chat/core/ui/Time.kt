/*
 * Parses ISO timestamps and formats them in the device's default time zone. listTime picks a
 * relative label for list rows, and clockTime gives only the hour and minute. Both return an empty
 * string when parsing fails.
 */
package ink.kuke.chat.core.ui

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

private val clock = DateTimeFormatter.ofPattern("HH:mm")
private val monthDay = DateTimeFormatter.ofPattern("MM/dd")
private val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

/** 把 ISO 时间串解析为 [Instant]，兼容带偏移与不带偏移（按 UTC）两种格式。 */
fun parseInstant(iso: String?): Instant? {
    if (iso.isNullOrBlank()) return null
    // The offset form is tried first. A string without an offset fails here and is then read as
    // UTC local time. Any other string yields null.
    runCatching { return OffsetDateTime.parse(iso).toInstant() }
    runCatching { return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }
    return null
}

/** 按距今远近选格式：今天 HH:mm、昨天、一周内星期、更早 MM/dd；无法解析时为空串。 */
fun listTime(iso: String?): String {
    val instant = parseInstant(iso) ?: return ""
    val zone = ZoneId.systemDefault()
    val zdt = instant.atZone(zone)
    val today = LocalDateTime.now(zone).toLocalDate()
    // This counts calendar days in the local zone, so 23:59 yesterday counts as 1 even if it was
    // minutes ago. Future times give zero or negative values and show the clock time.
    val days = ChronoUnit.DAYS.between(zdt.toLocalDate(), today)
    return when {
        days <= 0 -> zdt.format(clock)
        days == 1L -> "昨天"
        // dayOfWeek runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes weekdays. Only
        // day differences of 2 to 6 get a weekday label.
        days < 7 -> weekdays[zdt.dayOfWeek.value - 1]
        else -> zdt.format(monthDay)
    }
}

/** 返回 "HH:mm"；无法解析时为空串。*/
fun clockTime(iso: String?): String = parseInstant(iso)?.atZone(ZoneId.systemDefault())?.format(clock) ?: ""
