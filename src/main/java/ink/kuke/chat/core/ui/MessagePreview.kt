/*
 * Builds the one-line summary text for a message. Recalled messages and fixed types map to
 * bracketed labels, and red packets choose a label from flags in their metadata. Any other type
 * falls through to stripMarkdown, which removes tags and markdown syntax and collapses whitespace.
 */
package ink.kuke.chat.core.ui

import ink.kuke.chat.core.model.Message
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/** 消息的摘要文案。 */
fun messagePreview(message: Message): String {
    // The recall check runs before the type switch, so a recalled message of any type gets this
    // same text.
    if (message.isRecalled) return "撤回了一条消息"
    val meta = message.metadata
    return when (message.type) {
        "voice" -> "[语音]"
        "poll" -> "[投票]"
        "gift" -> message.content.ifBlank { "[礼物]" }
        "forward_bundle" -> "[聊天记录]"
        "image" -> {
            // metadata.sticker 标记为 true，或 url 路径含 /stickers/，都视为表情。
            val isSticker = meta?.get("sticker")?.jsonPrimitive?.booleanOrNull == true ||
                message.content.contains("/stickers/")
            if (isSticker) "[表情]" else "[图片]"
        }
        "red_packet" -> {
            // A missing or non-object red_packet leaves rp null, so every flag below is false and
            // the plain label is used.
            val rp = meta?.get("red_packet") as? JsonObject
            // 优先级：专属语音 > 语音 > 专属接龙 > 专属 > 接龙 > 普通。
            val hasChain = (rp?.get("chain_text") as? JsonPrimitive)?.isString == true &&
                (rp?.get("chain_text") as? JsonPrimitive)?.content?.isNotBlank() == true
            // Exclusive only when target_user_id parses as a Long; for example "12" or 12 counts,
            // while "abc" does not.
            val exclusive = (rp?.get("target_user_id") as? JsonPrimitive)?.content?.toLongOrNull() != null
            val voice = ((rp?.get("voice") as? JsonPrimitive)?.booleanOrNull == true) ||
                (((rp?.get("voice_text") as? JsonPrimitive)?.isString == true) &&
                    (rp?.get("voice_text") as? JsonPrimitive)?.content?.isNotBlank() == true)
            // Order decides the label: voice is checked before chain, so a packet with both voice
            // and chain_text shows only a voice label.
            when {
                exclusive && voice -> "[专属语音红包]"
                voice -> "[语音红包]"
                exclusive && hasChain -> "[专属接龙红包]"
                exclusive -> "[专属红包]"
                hasChain -> "[接龙红包]"
                else -> "[红包]"
            }
        }
        else -> {
            // Share-card content is cut to 40 characters as raw text, without markdown stripping.
            if (meta?.get("share_card") is JsonObject) "[名片] ${message.content.take(40)}"
            else if (message.content.isNotBlank() || meta?.get("images") == null) {
                // Reached when there is content or no images key, so blank content without images
                // gives an empty string. Truncation to 120 characters happens after stripping.
                stripMarkdown(message.content).take(120)
            } else "[图片]"
        }
    }
}

private val headingMark = Regex("(?m)^\\s{0,3}#{1,6}\\s+")
private val quoteMark = Regex("(?m)^\\s{0,3}>\\s?")
private val listMark = Regex("(?m)^\\s*(?:[-*+]|\\d+\\.)\\s+")
private val emphasis = Regex("(\\*\\*|__|~~|`{1,3})")
private val link = Regex("\\[([^\\]]*)]\\(([^)]*)\\)")

/** 去掉 markdown / 标题 / 列表 / 链接 / 艾特标签等语法，保留可读文字。*/
fun stripMarkdown(text: String): String {
    // Tags are removed before the markdown regexes run. A mention such as <at id=1 name="Ann"/>
    // becomes "@Ann".
    var t = text
        .replace(Regex("<\\s*/?\\s*(markdown|md)\\b[^<>]*>", RegexOption.IGNORE_CASE), "")
        .replace(Regex("<\\s*(at_all|mention_all)\\b[^<>]*>", RegexOption.IGNORE_CASE), "@全体成员")
        .replace(Regex("<\\s*(at|mention)\\b([^<>]*?)/?\\s*>", RegexOption.IGNORE_CASE)) { match ->
            // 从标签属性里取 name，取不到就只留 "@"。
            val name = Regex("name\\s*=\\s*[\"']([^\"']+)[\"']").find(match.groupValues[2])?.groupValues?.get(1)
            if (name != null) "@$name" else "@"
        }
    t = link.replace(t, "$1")
    t = headingMark.replace(t, "")
    t = quoteMark.replace(t, "")
    t = listMark.replace(t, "")
    // Double markers and backtick runs are removed anywhere in the text, while single * and _
    // stay.
    t = emphasis.replace(t, "")
    // Every whitespace run, including newlines, becomes a single space.
    return t.replace(Regex("\\s+"), " ").trim()
}
