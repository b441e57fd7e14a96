/*
 * Turns level figures into display text: day counts rounded to one decimal, minutes as hour and
 * minute text, ranks, and date labels.
 */
package ink.kuke.chat.feature.level

/** "6" for a whole value, "6.6" for a fractional one. */
fun formatDays(value: Double): String {
    // Rounding comes before the whole-number test, so 5.96 becomes 6.0 and prints as "6" rather
    // than "6.0".
    val rounded = Math.round(value * 10) / 10.0
    return if (rounded % 1.0 == 0.0) "%,d".format(rounded.toLong()) else "%,.1f".format(rounded)
}

fun formatDayPart(value: Double): String = "%.1f".format(Math.round(value * 10) / 10.0)

/**
 * `formatMinutes`: `87` → `"1 小时 27 分"`, `60` → `"1 小时"`, `5` → `"5 分钟"`.
 */
fun formatMinutes(minutes: Double): String {
    // Negative input is clamped to 0 and gives "0 分钟".
    val total = Math.round(minutes).toInt().coerceAtLeast(0)
    if (total < 60) return "$total 分钟"

    val hours = total / 60
    val mins = total % 60
    return if (mins == 0) "$hours 小时" else "$hours 小时 $mins 分"
}

fun formatRank(rank: Int?): String =
    if (rank != null && rank > 0) "第 %,d 名".format(rank) else "—"

/** `"2026-07-23"` → `"7/23"`; anything else is returned unchanged. */
fun formatDayLabel(date: String): String {
    // Only a leading yyyy-MM-dd prefix must match, and toInt drops leading zeros, so "07" shows as
    // 7.
    val match = Regex("""^(\d{4})-(\d{2})-(\d{2})""").find(date) ?: return date
    val month = match.groupValues[2].toInt()
    val day = match.groupValues[3].toInt()
    return "${month}/$day"
}
