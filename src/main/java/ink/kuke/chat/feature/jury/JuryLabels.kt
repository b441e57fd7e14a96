/*
 * Turns raw jury-review codes from the server (votes, tiers, stages, decision sources, outcomes,
 * membership states, penalty codes) into Chinese display text. It also formats rates, durations
 * and timestamps for the jury screens. Most mappers return an empty string or the raw value for
 * codes they do not know. Time helpers parse with parseInstant and use the device's default zone.
 * They return "—" or null when the input cannot be parsed.
 */
package ink.kuke.chat.feature.jury

import ink.kuke.chat.core.ui.parseInstant
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Used by dateTimeText, with 24-hour time, so a timestamp renders like 3月5日 09:07.
 */
private val DateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")

/** 表决项的原始值 -> 中文。
 * responded 为 true 时用简短写法（如"回避""轻微"），否则用完整写法（如"主动回避""轻微违规"）。 */
fun voteLabel(vote: String, responded: Boolean = false): String = when (vote) {
    "l1" -> if (responded) "轻微" else "轻微违规"
    "l2" -> if (responded) "一般" else "一般违规"
    "l3" -> if (responded) "严重" else "严重违规"
    "none" -> "不违规"
    "need_context" -> "上下文不足"
    "recuse" -> if (responded) "回避" else "主动回避"
    "abstain" -> "弃权"
    else -> vote
}

/**
 * An unknown tier maps to an empty string, so headline would then read "你是在任的委员".
 */
fun tierLabel(tier: String?): String = when (tier) {
    "trainee" -> "见习"
    "regular" -> "正式"
    "senior" -> "资深"
    else -> ""
}

/**
 * Every kind other than "post", including unknown ones, is shown as a group chat message.
 */
fun kindLabel(kind: String): String = if (kind == "post") "公开动态" else "群聊消息"

fun stageLabel(stage: String?): String = when (stage) {
    "closed" -> "已定案"
    "jury" -> "委员评审中"
    "admin" -> "等待管理员"
    "panel" -> "资深合议中"
    else -> ""
}

/**
 * Unknown sources pass through unchanged, and null becomes an empty string.
 */
fun sourceLabel(source: String?): String = when (source) {
    "jury" -> "委员表决"
    "panel" -> "资深合议"
    "auto" -> "系统判定"
    "admin" -> "管理员裁定"
    else -> source ?: ""
}

fun outcomeLabel(outcome: String?): String = when (outcome) {
    "clean" -> "不违规"
    "violation" -> "违规"
    else -> ""
}

/** level 为 1..4 时给出档位名，其余（含 null）为空串。 */
fun levelName(level: Int?): String = when (level) {
    1 -> "轻微"
    2 -> "一般"
    3 -> "严重"
    4 -> "特别严重"
    else -> ""
}

/**
 * Level 2 gives "L2 一般". Level 5 gives "L5", because trim drops the space left by the empty level
 * name.
 */
fun levelText(level: Int?): String = level?.let { "L$it ${levelName(it)}".trim() } ?: ""

/**
 * Branch order matters: a juror with a tier matches first, whatever the status string says. A
 * juror without a tier falls through to the status checks.
 */
fun headline(status: JuryStatus): String = when {
    status.isJuror && status.tier != null -> "你是在任的${tierLabel(status.tier)}委员"
    status.status == "active" -> "你是在任的风纪委员"
    status.status == "suspended" -> "你的委员资格已被暂停"
    status.status == "expired" -> "你的任期已满"
    status.status == "applied" -> "申请已提交，等待管理员审批"
    status.status == "rejected" -> "上一次申请没有通过"
    status.status == "retired" -> "你已卸任"
    status.status == "none" -> "你还不是风纪委员"
    else -> "风纪委员"
}

fun membershipLabel(status: String): String = when (status) {
    "active" -> "在任"
    "suspended" -> "资格已暂停"
    "expired" -> "任期已满"
    "applied" -> "申请审核中"
    "rejected" -> "申请未通过"
    "retired" -> "已卸任"
    "none" -> "未加入"
    else -> status
}

/**
 * termDays appears only in the "applied" text. Every status not listed, including "retired", gets
 * the farewell text.
 */
fun statusText(status: JuryStatus, termDays: Int): String = when (status.status) {
    "active" ->
        "感谢你为社区秩序出力。请只根据内容本身判断；拿不准就弃权，比随手投一票更负责。"
    "applied" ->
        "管理员通过后你会成为委员，任期 $termDays 天。审批有结果时这里会自动更新，不需要一直守着。"
    "none" ->
        "风纪委员匿名评审被举报的群聊消息和公开动态，几位委员判断一致就形成结论。这是社区自己管理自己的方式，满足条件的用户都可以申请。"
    "suspended" ->
        "暂停期间不能评审，也不能重新申请；你投过的案件仍然可以在「我的评审」里回看。"
    "expired" ->
        "条件仍然满足的话，续任立即生效，不需要再次审批。"
    "rejected" -> "可以在满足条件后重新申请。"
    else -> "感谢你之前的付出。想回来的话可以重新申请。"
}

/**
 * The rate is a fraction, so 0.456 shows as "46%".
 */
fun rateText(rate: Double?): String =
    if (rate == null || rate.isNaN()) "—" else "${Math.round(rate * 100)}%"

fun hoursText(hours: Double?): String {
    if (hours == null || hours.isNaN()) return "—"
    if (hours < 1) return "不到 1 小时"
    // Below 48 hours, whole values print without a decimal (3.0 gives "3 小时") and others with one
    // decimal (2.25 gives "2.3 小时").
    if (hours < 48) {
        return if (hours % 1.0 == 0.0) "${hours.toInt()} 小时" else "%.1f 小时".format(hours)
    }
    val days = (Math.round(hours) / 24).toInt()
    // Hours are rounded before splitting into days, so 50.4 hours gives "2 天 2 小时".
    val remainder = (Math.round(hours) % 24).toInt()
    // Exactly 48.0 hours gives "2 天" with no hour part.
    return if (remainder > 0) "$days 天 $remainder 小时" else "$days 天"
}

fun dateTimeText(iso: String?): String =
    parseInstant(iso)
        ?.atZone(ZoneId.systemDefault())
        ?.format(DateTime)
        ?: "—"

fun remainingText(iso: String?): String? {
    val target = parseInstant(iso) ?: return null
    // toMinutes truncates. With 30 seconds left this is 0, so the function returns null, the same
    // as for a past or unparsable deadline.
    val hours = Duration.between(Instant.now(), target).toMinutes() / 60.0
    if (hours <= 0) return null
    return when {
        hours < 1 -> "不到 1 小时"
        // Both branches truncate: 47.9 hours gives "47 小时" and 72.5 hours gives "3 天".
        hours < 48 -> "${hours.toInt()} 小时"
        else -> "${(hours / 24).toInt()} 天"
    }
}

/** 下一个名额恢复的可读时间。 */
fun slotResetText(iso: String?): String? {
    val instant = parseInstant(iso) ?: return null
    val zoned = instant.atZone(ZoneId.systemDefault())
    val today = LocalDate.now(ZoneId.systemDefault())
    val time = String.format("%02d:%02d", zoned.hour, zoned.minute)
    // This counts calendar days in the local zone, not 24-hour spans. So 00:10 tomorrow is 1 day
    // away even at 23:30 today, and any other count shows the date.
    val days = ChronoUnit.DAYS.between(today, zoned.toLocalDate()).toInt()
    val day = when (days) {
        0 -> "今天"
        1 -> "明天"
        else -> "${zoned.monthValue}月${zoned.dayOfMonth}日"
    }
    return "$day $time 恢复一个名额"
}

/** 各理由及次数的可读归纳，次数大于 1 时带 ×N。 */
fun reasonsText(reasons: List<ReasonCount>): String =
    reasons.joinToString("、") { if (it.count > 1) "${it.reason} ×${it.count}" else it.reason }
        .ifBlank { "—" }

/** 处罚代码的可读写法。
 *
 * code 形如 `warning` / `mute:48` / `ban:permanent`，冒号后是小时数，整天时按天显示。
 */
fun penaltyText(code: String?): String {
    // Null, blank and "none" all mean no penalty.
    if (code.isNullOrBlank() || code == "none") return "无"
    if (code == "notice") return "提醒"
    if (code == "warning") return "警告"
    val parts = code.split(':')
    // An unknown prefix keeps the whole raw code as the name.
    val name = when (parts[0]) {
        "mute" -> "禁言"
        "ban" -> "封禁"
        else -> code
    }
    val duration = parts.getOrNull(1) ?: return name
    if (duration == "permanent") return "永久$name"
    // A duration that is not numeric, or is not positive, falls back to the bare name. "mute:48"
    // gives "禁言 2 天" and "mute:36" gives "禁言 36 小时".
    val hours = duration.toIntOrNull() ?: return name
    if (hours <= 0) return name
    return if (hours % 24 == 0) "$name ${hours / 24} 天"
    else "$name $hours 小时"
}

/** 委员表决规则的说明文字：何时定案，分歧时转交给谁。 */
fun consensusRuleText(rules: JuryRules, hasPanel: Boolean): String =
    "全票一致（至少 ${rules.quickConsensusVotes} 票）即定案；" +
        "出现分歧时收满 ${rules.seatsPerCase} 票，其中 ${rules.fullConsensusVotes} 票一致才定案，" +
        "否则转交${if (hasPanel) "资深合议或管理员" else "管理员"}。"

/**
 * reviewNo and publicNo wrap the same case id and differ only in their prefix.
 */
fun reviewNo(caseId: Long): String = "评审 #$caseId"

fun publicNo(caseId: Long): String = "案件 #$caseId"
