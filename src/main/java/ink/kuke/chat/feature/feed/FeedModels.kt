/*
 * Formats feed posts and supports the post composer: length and page limits, relative post times,
 * compact counts, a like summary, rich post bodies with clickable URLs and topics, and extraction
 * of topic names and mentioned user IDs. The composer helpers inputTrigger and replaceTrigger use
 * the same TRIGGER pattern. As a result, the @/# token that inputTrigger detects to the left of
 * the cursor is exactly the span that replaceTrigger later replaces.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.ui.parseInstant

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal const val POST_MAX_LENGTH = 2000

internal const val POST_MAX_IMAGES = 9

internal const val POST_PAGE_SIZE = 20

internal const val COMMENT_MAX_LENGTH = 500

private val TOKEN = Regex(
    """https?://[^\s，。！？）)]+|@[^\s@#，。！？,.!?:：;；]{1,40}|#[\w一-鿿][\w一-鿿-]{0,39}""",
)

private val TOPIC_IN_TEXT = Regex("""(?:^|\s)#([\w一-鿿][\w一-鿿-]{0,39})""")

/** 光标左侧正在输入的 @/# token（位于行首或空白之后，且一直延伸到光标处）。 */
private val TRIGGER = Regex("""(?:^|\s)([@#])([\w一-鿿-]{0,40})\z""")

internal fun postTime(iso: String?): String {
    // If the timestamp does not parse, the raw input is shown instead, or an empty string when it
    // is null.
    val instant = parseInstant(iso) ?: return iso.orEmpty()
    // Elapsed seconds. A future timestamp gives a negative value and falls into the first branch.
    // For example, 7,200 seconds shows as 2 hours ago.
    val s = Instant.now().epochSecond - instant.epochSecond
    return when {
        s < 60L -> "刚刚"
        s < 3_600L -> "${s / 60}分钟前"
        s < 86_400L -> "${s / 3_600}小时前"
        else -> instant.atZone(ZoneId.of("Asia/Shanghai")).format(
            DateTimeFormatter.ofPattern("MM-dd HH:mm"),
        )
    }
}

internal fun visibilityLabel(v: String) = when (v) {
    "private" -> "仅自己"
    "friends" -> "好友可见"
    else -> "公开"
}

internal fun compactCount(n: Int) = when {
    // The value keeps one decimal and a trailing ".0" is dropped. For example, 12,345 becomes 1.2w
    // and 10,000 becomes 1w.
    n >= 10_000 -> String.format("%.1f", n / 10_000f).removeSuffix(".0") + "w"
    n >= 1_000 -> String.format("%.1f", n / 1_000f).removeSuffix(".0") + "k"
    else -> n.toString()
}

internal fun wanCount(n: Int) = when {
    n >= 100_000_000 -> String.format("%.1f", n / 100_000_000f).removeSuffix(".0") + "亿"
    n >= 10_000 -> String.format("%.1f", n / 10_000f).removeSuffix(".0") + "万"
    else -> String.format("%,d", n)
}

/** 赞摘要：「张三、李四 等 N 人赞了」；没有可用昵称时仅显示数量。 */
internal fun likeSummary(post: Post): String {
    if (post.likeCount <= 0) return ""
    val names = post.recentLikes.map { it.displayName }.filter { it.isNotBlank() }.take(5)
    if (names.isEmpty()) return "${post.likeCount} 人赞了"
    val head = names.joinToString("、")
    // The "等" form is used only when more people liked the post than names are listed. For
    // example, 8 likes with 2 names gives "A、B 等 8 人赞了".
    return if (post.likeCount > names.size) "$head 等 ${post.likeCount} 人赞了" else "$head ${post.likeCount} 人赞了"
}

/** 正文富文本：#话题/URL → 可点击的 LinkAnnotation；@用户 加粗着链接色；其余原样。 */
internal fun postAnnotated(
    content: String,
    linkColor: Color,
    onTopic: (String) -> Unit,
    onUrl: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    val markStyle = SpanStyle(color = linkColor)
    val link = TextLinkStyles(SpanStyle(color = linkColor))
    var last = 0
    TOKEN.findAll(content).forEach { match ->
        val start = match.range.first
        val token = match.value
        // URLs are linked wherever they occur, but @ and # tokens count only at the start of the
        // text or after whitespace. So the # in "a#b" stays plain text.
        val standalone = token.startsWith("http") ||
            start == 0 || content[start - 1].isWhitespace()
        if (!standalone || start < last) return@forEach
        append(content.substring(last, start))
        when {
            token.startsWith("http") -> withLink(
                LinkAnnotation.Clickable("url", link) { onUrl(token) },
            ) { append(token) }
            token.startsWith("#") -> withLink(
                LinkAnnotation.Clickable("topic", link) { onTopic(token.drop(1)) },
            ) { append(token) }
            else -> withStyle(markStyle.copy(fontWeight = FontWeight.Medium)) { append(token) }
        }
        // Moves past the token so the next plain slice, and the final tail append, begin right
        // after it.
        last = match.range.last + 1
    }
    append(content.substring(last))
}

/**
 * Only #topics at the start or after whitespace are taken. Duplicates are removed
 * case-insensitively, the first spelling is kept, and at most 10 are returned.
 */
internal fun extractTopicNames(content: String): List<String> =
    TOPIC_IN_TEXT.findAll(content).map { it.groupValues[1] }.distinctBy { it.lowercase() }
        .take(10).toList()

internal fun extractMentionIds(content: String, users: List<User>): List<Long> {
    val out = LinkedHashSet<Long>()
    // Users are checked in list order after removing duplicate IDs. The escaped name must follow @
    // and be followed by whitespace, the end, or punctuation, so a name that is a prefix of a
    // longer word does not match.
    for (user in users.distinctBy { it.id }) {
        val name = user.displayName.trim()
        if (name.isEmpty()) continue
        if (Regex("""(^|\s)@${Regex.escape(name)}(?=\s|$|[，。！？,.!?])""").containsMatchIn(content))
            out.add(user.id)
        // Stops once 20 IDs have been collected.
        if (out.size >= 20) break
    }
    return out.toList()
}

/** 光标处是否处于 #话题/@用户 输入态；插入用 [replaceTrigger]。 */
internal fun inputTrigger(text: String, cursor: Int): InputTrigger? {
    val left = text.substring(0, cursor.coerceIn(0, text.length))
    val m = TRIGGER.find(left) ?: return null
    // The query can be empty right after @ or # is typed.
    return InputTrigger(mention = m.groupValues[1] == "@", query = m.groupValues[2])
}

/**
 * 把光标左侧正在输入的 @/# token 替换为 [token]；
 * 没有正在输入的 token 时在光标处插入（前面按需补空格分隔），不覆盖已有文本。
 * 返回新文本与新的光标位置。
 */
internal fun replaceTrigger(
    text: String,
    cursor: Int,
    token: String,
): Pair<String, Int> {
    val cur = cursor.coerceIn(0, text.length)
    val left = text.substring(0, cur)
    val right = text.substring(cur)
    val m = TRIGGER.find(left)
    val newLeft = if (m == null) {
        // 无来源 token（光标未紧邻 #/@）：在两段之间插入，确保前有空格分隔，
        // 绝不覆盖任何已有文本。
        val lead = when {
            left.isEmpty() -> ""
            left.endsWith(" ") || left.endsWith("\n") -> ""
            else -> " "
        }
        left + lead + token
    } else {
        // The replacement starts at the @/# sign itself, so any whitespace before it is kept. For
        // example, "hi #to" with the cursor at 6 and token "#topic " becomes "hi #topic " with the
        // cursor at 10.
        val tokenStart = m.groups[1]!!.range.first
        left.substring(0, tokenStart) + token
    }
    val next = newLeft + right
    // The cursor lands at the end of the inserted token, before the untouched right-hand text.
    return next to newLeft.length
}
