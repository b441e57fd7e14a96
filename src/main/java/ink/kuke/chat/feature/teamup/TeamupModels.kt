/*
 * Provides skill lookup tables, a ranking score for teamup profiles, a countdown formatter, and
 * helpers that find, remove and rebuild ccw work links in free text. matchScore builds on
 * activityScore, which ages a profile from its update time or else its creation time.
 * extractCcwRefs and stripCcwLinks share one link pattern, and introPlain builds on stripCcwLinks.
 */
package ink.kuke.chat.feature.teamup

import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.ui.icons.KcIcons
import java.time.Instant
import kotlin.math.ln
import kotlin.math.max

/** 擅长标签：key、短标签、图标。 */
val skillList: List<SkillMeta> by lazy {
    listOf(
        SkillMeta("program", "程序", KcIcons.code),
        SkillMeta("art", "美术", KcIcons.image),
        SkillMeta("design", "策划", KcIcons.sparkles),
        SkillMeta("music", "音乐音效", KcIcons.volume),
        SkillMeta("writing", "文案剧情", KcIcons.quote),
        SkillMeta("test", "测试", KcIcons.shieldCheck),
        SkillMeta("other", "其他", KcIcons.star),
    )
}

val skillLevels: List<String> = listOf("beginner", "skilled", "expert")

/** 查表取标签/图标；找不到回退 key + 通用图标。 */
fun skillMeta(key: String): SkillMeta = skillList.firstOrNull { it.key == key } ?: SkillMeta(key, key, KcIcons.star)

/**
 * Any level other than beginner or expert, including unknown ones, falls back to the skilled
 * label.
 */
fun levelLabel(level: String): String = when (level) {
    "beginner" -> "入门"
    "expert" -> "精通"
    else -> "熟练"
}

// ---- 热度算法 ----

private fun ageHours(p: TeamupProfile, now: Instant): Double {
    val iso = p.updatedAt.ifBlank { p.createdAt }
    // A missing or unparseable timestamp counts as now, giving age 0. Future times are clamped to
    // 0 as well.
    val t = parseInstant(iso) ?: now
    return ((now.epochSecond - t.epochSecond) / 3600.0).coerceAtLeast(0.0)
}

fun activityScore(p: TeamupProfile, now: Instant): Double {
    // Recency decays hyperbolically: 90 at 0 hours, 45 at 18 hours, 22.5 at 54 hours.
    val recent = 90.0 / (1 + ageHours(p, now) / 18)
    // This is log2(views + 2) × 12, so 0 views gives 12 and 6 views gives 36.
    val views = ln(p.viewCount + 2.0) / ln(2.0) * 12
    // 0 comments gives 16 and 2 comments give log2(8) × 16 = 48.
    val comments = ln(3 * p.commentCount + 2.0) / ln(2.0) * 16
    val recruiting = if (p.recruiting) 24 else 0
    return recent + (views + comments) + recruiting
}

fun matchScore(p: TeamupProfile, mine: TeamupProfile?, now: Instant): Double {
    // With no profile of my own, or on my own card, ranking is plain activity.
    if (mine == null || p.isSelf) return activityScore(p, now)
    val mineTeach = mine.skills.map { it.skill }.toSet()
    val mineWant = mine.lookingFor.toSet()
    val match = p.skills.count { mineWant.contains(it.skill) } * 55
    val complement = p.lookingFor.count { mineTeach.contains(it) } * 44
    return activityScore(p, now) + match + complement
}

// ---- 报名倒计时 ----

/** 把秒数格式化成 X 天 / HH:MM 显示；过截止 0。 */
fun countdown(seconds: Long): String {
    val total = max(0L, seconds)
    // For example, 90061 s gives 1 day, 1 hour and 1 minute, shown as "1 天 01:01". Leftover
    // seconds are dropped.
    val day = total / 86_400
    val hour = (total % 86_400) / 3_600
    val min = (total % 3_600) / 60
    val hms = "${"%02d".format(hour)}:${"%02d".format(min)}"
    return if (day > 0) "$day 天 $hms" else hms
}

// ---- ccw 作品链接 ----

private val CCW_LINK = Regex("""https?://(?:www\.)?ccw\.site/detail/([0-9a-fA-F]{24})(?:[/?#][^\s]*)?""")

/** 从文本里抠出 ccw 作品引用（去重，上限 limit）。 */
fun extractCcwRefs(text: String, limit: Int): List<CcwRef> {
    val map = LinkedHashMap<String, CcwRef>()
    for (m in CCW_LINK.findAll(text)) {
        val oid = m.groupValues[1].lowercase()
        // The accessKey is searched only inside the matched URL, whose tail runs to the next
        // whitespace.
        val keyMatch = Regex("""[?&]accessKey=([^&\s#]+)""").find(m.value)
        val key = keyMatch?.groupValues?.get(1)
        // The same work with different access keys is kept as separate refs. Lowercasing the oid
        // merges case variants.
        val safeKey = "$oid:${key ?: ""}"
        if (map[safeKey] == null) map[safeKey] = CcwRef(oid, key)
        if (map.size >= limit) break
    }
    return map.values.toList()
}

/** 从文本里剥掉 ccw 链接，并压缩多余空白与空行。 */
fun stripCcwLinks(text: String): String =
    text.replace(CCW_LINK, " ").replace(Regex("""[ \t]{2,}"""), " ").replace(Regex("\\n{3,}"), "\n\n").trim()

/** 作品外链；有 accessKey 时带上。 */
fun ccwWorkUrl(ref: CcwRef): String {
    val key = ref.accessKey
    return "https://www.ccw.site/detail/${ref.oid}${if (key == null) "" else "?accessKey=$key"}"
}

/** 简介转纯文本：剥 ccw 链接 → 去掉 markdown 图片 → 链接保留锚文 → 去标记符。 */
fun introPlain(intro: String): String {
    // Images are removed before links, because image syntax contains the link pattern.
    val body = stripCcwLinks(intro)
        .replace(Regex("!\\[[^\\]]*]\\([^)]*\\)"), " ")
        .replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")
        .replace(Regex("""[#>*_`~|-]"""), " ")
    return body.replace(Regex("\\s{2,}"), " ").trim()
}
