/*
 * Holds the fixed tables and helpers the task feature uses to label priorities, due times,
 * reminders and activity entries, and to encode times for the API. Incoming times are ISO strings,
 * parsed through parseInstant and shown in the device's default zone, which is read afresh on
 * every use. Outgoing editor times take the reverse path through toApiTime. Due dates are grouped
 * by how many calendar days separate them from today.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.ui.graphics.Color
import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// --- 静态映射 ——————————————————————————————————————————————————————————————————

val priorities = listOf(
    PriorityMeta("urgent", "P0", "紧急", Color(0xFFEF4444)),
    PriorityMeta("high", "P1", "重要", Color(0xFFF97316)),
    PriorityMeta("normal", "P2", "普通", Color(0xFF0A84FF)),
    PriorityMeta("low", "P3", "较低", Color(0xFF94A3B8)),
)

val doneGreen = Color(0xFF22C55E)

/**
 * Keys are minutes before the due time, with null meaning no reminder; remindLabel and the
 * editor's remind value use the same numbers.
 */
val RemindOptions = listOf(
    null to "不提醒",
    0 to "截止时",
    30 to "提前 30 分钟",
    60 to "提前 1 小时",
    1440 to "提前 1 天",
)

/**
 * The third argument runs 0 to 4 in the order the buckets are declared.
 */
private val BucketOverdue = DueBucket("overdue", "已逾期", 0)
private val BucketToday = DueBucket("today", "今天", 1)
private val BucketWeek = DueBucket("week", "未来 7 天", 2)
private val BucketLater = DueBucket("later", "更晚", 3)
private val BucketNone = DueBucket("none", "无截止时间", 4)

/** 里程碑列表中显示的动态类型。 */
val milestoneTypes = setOf(
    "created", "completed", "reopened",
    "subtask_completed", "subtask_reopened",
    "assignee_added", "assignee_removed",
)

// --- 工具 ——————————————————————————————————————————————————————————————————————

private val zone: ZoneId get() = ZoneId.systemDefault()

/**
 * Example: id 42 gives "t000042"; ids with more than six digits are kept whole.
 */
fun taskLabel(id: Long): String = "t" + id.toString().padStart(6, '0')
/**
 * Accepts either case of the prefix and surrounding spaces, so " T000042" parses to 42; anything
 * else non-numeric gives null.
 */
fun parseTaskId(raw: String): Long? = raw.trim().removePrefix("t").removePrefix("T").toLongOrNull()

/**
 * Unknown values fall back to index 2, "normal". Reordering priorities changes this fallback.
 */
fun priorityOf(value: String): PriorityMeta = priorities.find { it.value == value } ?: priorities[2]

/**
 * Returns null whenever parseInstant yields null, so every label built on it falls back to an
 * empty string.
 */
fun localDateTimeOf(iso: String?): LocalDateTime? =
    parseInstant(iso)?.atZone(zone)?.toLocalDateTime()

private fun pad(n: Int) = n.toString().padStart(2, '0')

/** 截止时间短标签（“今天 18:00”）。 */
fun dueLabel(iso: String?): String {
    // Day names depend on whole calendar days between today's local date and the due date, not on
    // 24-hour spans.
    val dt = localDateTimeOf(iso) ?: return ""
    val diff = ChronoUnit.DAYS.between(LocalDate.now(zone), dt.toLocalDate()).toInt()
    val day = when (diff) {
        0 -> "今天"
        1 -> "明天"
        -1 -> "昨天"
        else -> if (dt.year == LocalDate.now(zone).year) "${dt.monthValue}月${dt.dayOfMonth}日"
        else "${dt.year}年${dt.monthValue}月${dt.dayOfMonth}日"
    }
    // A due time of exactly midnight shows only the day, e.g. "明天"; 18:05 the same day shows "今天
    // 18:05".
    return if (dt.hour != 0 || dt.minute != 0) "$day ${pad(dt.hour)}:${pad(dt.minute)}" else day
}

fun fullDateLabel(iso: String?): String {
    val dt = localDateTimeOf(iso) ?: return ""
    // The year is printed only when it differs from the current year.
    val s = if (dt.year == LocalDate.now(zone).year) "${dt.monthValue}月${dt.dayOfMonth}日"
    else "${dt.year}年${dt.monthValue}月${dt.dayOfMonth}日"
    // Unlike dueLabel, the time is always included, even at midnight.
    return "$s ${pad(dt.hour)}:${pad(dt.minute)}"
}

fun clockOf(iso: String?): String = localDateTimeOf(iso)?.let { "${pad(it.hour)}:${pad(it.minute)}" } ?: ""

fun isOverdue(task: TaskItem): Boolean {
    // Closed tasks are never overdue, whatever their due time.
    if (task.closed) return false
    val due = parseInstant(task.dueAt) ?: return false
    return due.isBefore(Instant.now())
}

fun remindOffsetOf(task: TaskItem): Int? {
    val due = parseInstant(task.dueAt) ?: return null
    val remind = parseInstant(task.remindAt) ?: return null
    // Example: due 18:00, remind 17:30 gives 30; a reminder after the due time gives a negative
    // count.
    return ChronoUnit.MINUTES.between(remind, due).toInt()
}

/**
 * Offsets outside the table still get a label, e.g. 45 gives "提前 45 分钟".
 */
fun remindLabel(offset: Int?): String =
    RemindOptions.find { it.first == offset }?.second ?: "提前 $offset 分钟"

internal fun bucketOf(task: TaskItem): DueBucket {
    val dt = localDateTimeOf(task.dueAt) ?: return BucketNone
    val diff = ChronoUnit.DAYS.between(LocalDate.now(zone), dt.toLocalDate()).toInt()
    return when {
        // Overdue only covers earlier calendar days; a task due earlier today falls to the Today
        // bucket because its day difference is 0.
        dt.isBefore(LocalDateTime.now(zone)) && diff < 0 -> BucketOverdue
        diff <= 0 -> BucketToday
        // Example: due exactly 7 days ahead lands in Week; 8 days ahead lands in Later.
        diff <= 7 -> BucketWeek
        else -> BucketLater
    }
}

fun activityText(type: String, actor: String, payload: JsonObject?): String {
    val who = if (actor.isNotBlank()) "$actor " else ""
    // A missing, non-primitive or JSON null due_at yields "空"; otherwise it is formatted with
    // dueLabel.
    val due = (payload?.get("due_at") as? JsonPrimitive)?.contentOrNull?.let { dueLabel(it) } ?: "空"
    return when (type) {
        "created" -> "${who}创建了任务"
        "completed" -> "${who}完成了任务"
        "reopened" -> "${who}重新开启了任务"
        "subtask_completed" -> "${who}完成了子任务"
        "subtask_reopened" -> "${who}重新开启了子任务"
        "assignee_added" -> "${who}添加了任务负责人"
        "assignee_removed" -> "${who}移除了任务负责人"
        "status_changed" -> "${who}更新了任务状态"
        "due_changed" -> "${who}将任务截止时间设置为 $due"
        "updated" -> "${who}修改了任务"
        else -> "${who}更新了任务"
    }
}

// 截止时间/提醒时间发送给 API 的 ISO 时刻。
@JvmName("toApiTimeOf")
fun toApiTime(dt: LocalDateTime): String = dt.atZone(zone).toInstant().toString()

/**
 * Delegates to the top-level function, which converts the local time in the default zone to an
 * instant and prints it in ISO-8601 UTC form.
 */
fun LocalDateTime.toApiTime(): String = toApiTime(this)

// 可空字段编码：null → JsonNull，否则字符串。
fun JsonObjectBuilder.putNullable(key: String, value: String?) {
    // Lets callers send an explicit JSON null to clear a field instead of omitting the key.
    if (value == null) put(key, JsonNull) else put(key, value)
}
