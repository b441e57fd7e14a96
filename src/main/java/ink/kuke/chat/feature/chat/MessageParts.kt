/*
 * Turns a message's raw content into a styled AnnotatedString, one line at a time. For messages
 * flagged as Markdown, heading markers are stripped and the line is made bold, bullet markers
 * become "• ", and then inline bold and code spans are styled. Each plain piece, including text
 * inside bold but not inside code, is first scanned for URLs, which become underlined links. The
 * gaps between URLs are then scanned for mention tokens. The calls nest richText → appendInline →
 * appendPlain → appendMentions, and each level hands the unmatched gaps down to the next.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

import ink.kuke.chat.core.model.Message

private val urlPattern = Regex("https?://[^\\s<>\"'\uff0c\u3002\u3001\uff09)]+")

/** 消息正文里能识别出来的轻量 Markdown：标题/列表/加粗/行内代码。粗体内部再扫 URL 和 @提及，保证粗体里的链接或 `**@全体成员**` 这类常见消息也能被正确识别。 */
fun richText(message: Message, mine: Boolean, accent: Color, onFill: Color): AnnotatedString {
    val raw = message.content
    // Each mention name becomes a literal "@name" token for appendMentions.
    val mentions = Meta.mentions(message).map { "@$it" }
    // Links and mentions use onFill on the sender's own messages and accent on everyone else's.
    val linkColor = if (mine) onFill else accent
    return buildAnnotatedString {
        // A '\n' is added back only between lines (see below), so the number of lines is kept and
        // no trailing newline is added.
        val lines = raw.split('\n')
        lines.forEachIndexed { index, source ->
            var line = source
            var heading = false
            if (Meta.isMarkdown(message)) {
                // A heading marker is up to three spaces, one to six '#' and whitespace, so "##
                // Title" becomes a bold "Title".
                val marker = Regex("^\\s{0,3}#{1,6}\\s+").find(line)
                if (marker != null) { line = line.removeRange(marker.range); heading = true }
                // The bullet check runs after the heading is stripped, so "# - x" renders as a
                // bold "• x".
                val bullet = Regex("^\\s*[-*+]\\s+").find(line)
                if (bullet != null) line = "• " + line.removeRange(bullet.range)
            }
            if (heading) pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            appendInline(line, Meta.isMarkdown(message), mentions, linkColor)
            if (heading) pop()
            if (index < lines.lastIndex) append('\n')
        }
    }
}

private fun AnnotatedString.Builder.appendInline(line: String, markdown: Boolean, mentions: List<String>, linkColor: Color) {
    // The match is non-greedy, so "a **b** `c`" yields plain "a ", bold "b", plain " " and code
    // "c"; an unpaired "**" stays plain text.
    val matches = if (markdown) Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`").findAll(line).toList() else emptyList()
    var consumed = 0
    for (match in matches) {
        appendPlain(line.substring(consumed, match.range.first), mentions, linkColor)
        val bold = match.groups[1]?.value
        if (bold != null) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendPlain(bold, mentions, linkColor) }
        } else {
            withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = linkColor.copy(alpha = 0.12f))) {
                // Code text is appended directly, so URLs and mentions inside backticks are not
                // styled.
                append(match.groups[2]?.value ?: "")
            }
        }
        // Continue just after the closing marker so the next gap starts there.
        consumed = match.range.last + 1
    }
    appendPlain(line.substring(consumed), mentions, linkColor)
}

private fun AnnotatedString.Builder.appendPlain(text: String, mentions: List<String>, linkColor: Color) {
    var consumed = 0
    for (match in urlPattern.findAll(text)) {
        appendMentions(text.substring(consumed, match.range.first), mentions, linkColor)
        withLink(LinkAnnotation.Url(match.value, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))) { append(match.value) }
        consumed = match.range.last + 1
    }
    appendMentions(text.substring(consumed), mentions, linkColor)
}

private fun AnnotatedString.Builder.appendMentions(text: String, mentions: List<String>, linkColor: Color) {
    if (mentions.isEmpty() && "@全体成员" !in text) { append(text); return }
    // Tokens are sorted longest first, and the strict "<" below keeps the first token found at a
    // tied position, so "@Alice" beats "@Al" at the same index. "@全体成员" is always included.
    val tokens = (mentions + "@全体成员").sortedByDescending { it.length }
    var idx = 0
    while (idx < text.length) {
        var next: Pair<Int, String>? = null
        for (m in tokens) {
            val at = text.indexOf(m, idx)
            // Picks the earliest occurrence of any token from idx onward.
            if (at >= 0 && (next == null || at < next.first)) next = at to m
        }
        if (next == null) { append(text.substring(idx)); break }
        append(text.substring(idx, next.first))
        withStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.SemiBold)) { append(next.second) }
        // Skip past the styled token so it cannot be matched again.
        idx = next.first + next.second.length
    }
}
