/*
 * Decides whether a bot's text message needs rich rendering and decodes it into a list of BotBlock
 * values that the BotContent composable draws as text, code and button rows. Decoding prefers the
 * structured metadata elements array: consecutive button elements are grouped into rows, and
 * mentions are resolved through the member-name map supplied by LocalMemberNames. Otherwise the
 * elements are flattened, or the raw content is used, and markdown wrapper tags are stripped and
 * at tags replaced with mention tokens. When markdown is signaled, a small line-based parser then
 * runs. At draw time, inline markup inside text blocks becomes styled spans and tappable links.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// --- message-type detection -------------------------------------------------

/** Bot text should be rendered through the rich component renderer. */
fun isBotRichMessage(message: Message): Boolean {
    // Only text messages from a sender flagged as a bot qualify; a null sender or a null isBot
    // fails the `!= true` check.
    if (message.type != "text" || message.sender?.isBot != true) return false
    val md = message.metadata
    // An explicit markdown flag in metadata is enough on its own, even with no elements and no
    // tags in the content.
    if (md?.b("markdown") == true) {
        return true
    }
    // Without the flag, rich rendering is chosen by a non-empty elements array or by content
    // containing a markdown wrapper tag or an at/mention tag. For example, content "<at
    // user_id=\"5\"/> hi" with no metadata returns true through atTag.
    val hasElements = md?.a("elements")?.isNotEmpty() == true
    return hasElements ||
        markdownWrapperTag.containsMatchIn(message.content) ||
        atTag.containsMatchIn(message.content)
}

/** Member display names by user id, used to resolve mentions. */
val LocalMemberNames: ProvidableCompositionLocal<Map<Long, String>> = compositionLocalOf { emptyMap() }

// --- @mention resolution ----------------------------------------------------

/** The display text for a mention by numeric chat user id. */
private fun mentionName(
    id: Long?,
    explicit: String?,
    message: Message,
    names: Map<Long, String>,
): String {
    // An explicit name from the tag or element wins when it is non-blank after trimming and
    // fallbackMentionName does not match it.
    val trimmedExplicit = explicit?.trim()
    if (!trimmedExplicit.isNullOrEmpty() && !fallbackMentionName.matches(trimmedExplicit)) {
        return trimmedExplicit
    }
    // With no usable explicit name and no id, the mention renders as an empty name.
    val targetId = id ?: return ""
    // Prefer the cached member name, then the name carried in the message's mention metadata.
    names[targetId]?.takeIf(String::isNotBlank)?.let { return it }
    // Scans metadata.mentions for the first object whose id equals the target id and takes its
    // name; non-object entries are skipped.
    val fromMetadata = message.metadata
        ?.a("mentions")
        ?.firstNotNullOfOrNull { element ->
            val mention = element.asObj() ?: return@firstNotNullOfOrNull null
            val mentionId = mention.l("user_id") ?: mention.l("")
            if (mentionId == targetId) mention.s("name") else null
        }
    // The metadata name must pass the same checks as the explicit name, or resolution falls
    // through to the id.
    fromMetadata?.trim()?.takeIf {
        it.isNotEmpty() && !fallbackMentionName.matches(it)
    }?.let { return it }
    // As a last resort the id itself is shown: id 42 with no cached name and no metadata name
    // yields "42".
    return "" + targetId
}

/** Wrap one resolved mention name in the private-use marker characters. */
private const val MENTION_OPEN: Char = '\uE000'
private const val MENTION_CLOSE: Char = '\uE001'

/**
 * The name is enclosed between U+E000 and U+E001, both Unicode private-use code points, so the
 * mention stays a distinct unit inside the surrounding text.
 */
private fun mentionToken(name: String): String =
    "$MENTION_OPEN$name$MENTION_CLOSE"

/** Parse the attribute pairs of a (possibly self-closing) start tag. */
private fun tagAttrs(raw: String): Map<String, String> = buildMap {
    // Each match contributes group 1 as the key and the first non-empty of groups 2, 3 and 4 as
    // the value; a repeated key keeps its last value because put overwrites.
    attrPattern.findAll(raw).forEach { match ->
        val key = match.groupValues[1]
        val value = match.groupValues[2].ifEmpty {
            match.groupValues[3].ifEmpty { match.groupValues[4] }
        }
        put(key, value)
    }
}

/**
 * Matches opening and closing markdown or md tags, with any attributes and in any case, for
 * example "<MD>" and "</markdown >".
 */
private val markdownWrapperTag =
    Regex("""<\s*/?\s*(markdown|md)\b[^<>]*>""", RegexOption.IGNORE_CASE)
/**
 * Captures the tag name in group 1 and the raw attribute text in group 2, with an optional
 * self-closing slash; only start or self-closing tags match, because a leading "</" cannot be
 * followed by the tag name.
 */
private val atTag =
    Regex("""<\s*(at_all|mention_all|at|mention)\b([^<>]*?)/?\s*>""", RegexOption.IGNORE_CASE)
private val fallbackMentionName = Regex("")

/** Replace `<at …/>` tags with mention tokens for the resolved display names. */
private fun replaceAtTags(
    text: String,
    message: Message,
    names: Map<Long, String>,
): String =
    atTag.replace(text) { match ->
        val type = match.groupValues[1].lowercase()
        // Group-wide mention tags ignore their attributes entirely.
        if (type == "at_all" || type == "mention_all") {
            mentionToken("")
        } else {
            // The id is the first present of the listed keys, trimmed and parsed as a Long, so a
            // non-numeric id becomes null; the name comes from name, then nickname, then username.
            val attrs = tagAttrs(match.groupValues[2])
            val id = (attrs[""] ?: attrs["user_id"] ?: attrs["userId"])?.trim()?.toLongOrNull()
            val name = attrs["name"] ?: attrs["nickname"] ?: attrs["username"]
            mentionToken(mentionName(id, name, message, names))
        }
    }

/** Strip markdown-entity wrappers; null when the content isn't wrapped. */
private fun unwrapMarkdown(text: String): String? =
    if (markdownWrapperTag.containsMatchIn(text)) {
        markdownWrapperTag.replace(text, "").trim(*charArrayOf())
    } else {
        null
    }

// --- bot rich-message rendering ----------------------------------------------

/**
 * Bot rich-message body: a bounded-width panel with background and border,
 * holding the decoded text, code and button blocks.
 */
@Composable
fun BotContent(
    message: Message,
    onButton: (Message, BotButton) -> Unit,
) {
    val colors = KcTheme.colors
    val memberNames = LocalMemberNames.current
    // Key on the inputs that affect the decoded blocks.
    val blocks = remember(message.id, message.content, message.metadata, memberNames) {
        botBlocks(message, memberNames)
    }
    // The panel is 120 to 300 dp wide, and blocks are stacked with 6 dp gaps.
    Column(
        modifier = Modifier
            .widthIn(min = 120.dp, max = 300.dp)
            .background(colors.panel, RoundedCornerShape(12.dp))
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Text blocks get inline markdown styling, with the accent color used for links and
        // highlights; code blocks use a 12 sp monospace font on a muted, rounded background.
        blocks.forEach { block ->
            when (block) {
                is BotBlock.Text -> Text(
                    inlineMarkdown(block.text, colors.accent),
                    color = colors.text,
                    style = block.style(),
                )
                is BotBlock.Code -> Text(
                    block.code,
                    color = colors.text,
                    style = KcTheme.type.caption.copy(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.panelMuted)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
                is BotBlock.Buttons -> FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each button is passed through withComponentState with its message before
                    // drawing, and the resulting button, not the raw one, is what onButton
                    // receives.
                    block.buttons.forEach { rawButton ->
                        val button = withComponentState(message, rawButton)
                        // Buttons whose action is "open" are drawn as links, with an accent label
                        // when no variant color applies and a half-transparent accent border.
                        val link = button.action == "open"
                        // The variant colors the label only; the surface stays neutral.
                        val tint = variantColor(button.variant)
                            ?: if (link) colors.accent else colors.text
                        // A disabled button shows the subtle color and ignores taps, because
                        // clickable is turned off.
                        Text(
                            button.label,
                            color = if (button.disabled) colors.subtle else tint,
                            style = KcTheme.type.secondary,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(colors.panelMuted)
                                .border(
                                    1.dp,
                                    if (link) colors.accent.copy(alpha = 0.5f) else colors.borderStrong,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable(enabled = !button.disabled) {
                                    onButton(message, button)
                                }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Resolve a bot button variant to a color; null keeps the default treatment. */
private fun variantColor(variant: String?): Color? = when (variant) {
    "success" -> Color(0xFF16A34A)
    "danger" -> Color(0xFFDC2626)
    "primary" -> Color(0xFF0A84FF)
    "warning" -> Color(0xFFD97706)
    else -> null
}

/** Element types that carry only text; used by the markdown-wrapper check in [botBlocks]. */
private val textualElementTypes = setOf(
    "text",
    "plain",
    "",
    "markdown",
    "",
    "",
    "",
    "mention",
    "at_all",
    "mention_all",
)

/**
 * type takes precedence over name; the result is lowercased and hyphens become underscores, so
 * "Mention-All" becomes "mention_all".
 */
private fun elementType(element: JsonObject): String =
    (element.s("type") ?: element.s("name").orEmpty())
        .lowercase()
        .replace('-', '_')

/**
 * Flatten a bot elements payload into one markup string for the markdown path:
 * mention elements become tags, other elements contribute their `content`.
 */
private fun flattenElements(elements: List<JsonObject>): String {
    val out = StringBuilder()
    // Elements are appended in order with no separator, so adjacent content strings join directly.
    elements.forEach { el ->
        val attrs = el.o("attrs")
        when (elementType(el)) {
            "" -> out.append('\n')
            "", "mention" -> {
                val id = attrs?.l("")
                    ?: attrs?.l("user_id")
                    ?: attrs?.l("userId")
                // Double quotes are removed from the name so it can sit inside a double-quoted
                // attribute of the generated tag.
                val name = (attrs?.s("name")
                    ?: attrs?.s("nickname")
                    ?: attrs?.s("username"))
                    ?.replace("\"", "")
                out.append("")
                if (id != null) out.append("" + id + "\"")
                if (!name.isNullOrBlank()) out.append(" name=\"$name\"")
                out.append("/>")
            }
            "at_all", "mention_all" -> out.append("<at_all/>")
            else -> out.append(el.s("content").orEmpty())
        }
    }
    return out.toString()
}

/**
 * Decode a bot message into renderable blocks. The structured `metadata.elements`
 * array is preferred when readable; otherwise the tagged `content` falls back to
 * the markdown parser. A robot may omit `type` and rely on `name`.
 */
fun botBlocks(
    message: Message,
    names: Map<Long, String> = emptyMap(),
): List<BotBlock> {
    // Non-object entries are dropped, and a missing metadata object or array gives an empty list.
    val elements = message.metadata
        ?.a("elements")
        ?.mapNotNull { it.asObj() }
        .orEmpty()
    // The flag is consulted only on the flat path at the end; the structured path ignores it.
    val markdown = message.metadata?.b("markdown") == true
    // Text-only elements whose content carries a markdown wrapper are parsed
    // as flat markdown instead of element by element.
    val legacyMarkdownWrapper = elements.isNotEmpty() &&
        elements.all { elementType(it) in textualElementTypes } &&
        elements.any { markdownWrapperTag.containsMatchIn(it.s("content").orEmpty()) }

    // The structured path runs only when there are elements and they are not the legacy text-only
    // wrapper case.
    if (elements.isNotEmpty() && !legacyMarkdownWrapper) {
        val blocks = mutableListOf<BotBlock>()
        // Consecutive button elements collect here, and any other element flushes them first, so
        // [button, button, text, button] yields Buttons(2), Text, Buttons(1). A copy is stored
        // because the list is cleared afterwards.
        val pendingButtons = mutableListOf<BotButton>()
        fun flushButtons() {
            if (pendingButtons.isNotEmpty()) blocks.add(BotBlock.Buttons(pendingButtons.toList()))
            pendingButtons.clear()
        }
        elements.forEachIndexed { index, el ->
            // Elements with neither `type` nor `name` are skipped.
            val name = el.s("type")
                ?: el.s("name")
                ?: return@forEachIndexed
            // The kind is normalized the same way as in elementType.
            val kind = name.lowercase().replace('-', '_')
            val content = el.s("content").orEmpty()
                when (kind) {
                    "at_all", "mention_all" -> {
                        flushButtons()
                        blocks.add(BotBlock.Text(mentionToken("")))
                    }
                    "button", "btn", "link" -> {
                        // link elements get the "link" action and button or btn elements get
                        // "button"; null results from botButtonFromAttrs are dropped.
                        val action = if (kind == "link") "link" else "button"
                        botButtonFromAttrs(action, el.o("attrs"), content, index)?.let {
                            pendingButtons.add(it)
                        }
                    }
                    "at", "mention" -> {
                        flushButtons()
                        val attrs = el.o("attrs")
                        val id = attrs?.l("")
                            ?: attrs?.l("user_id")
                            ?: attrs?.l("userId")
                        val explicitName = attrs?.s("name")
                            ?: attrs?.s("nickname")
                            ?: attrs?.s("username")
                        blocks.add(BotBlock.Text(mentionToken(mentionName(id, explicitName, message, names))))
                    }
                    "br" -> flushButtons()
                    "md", "markdown" -> {
                        flushButtons()
                        // The content is unwrapped if wrapped, otherwise used as is, and its
                        // mentions are replaced before line parsing, so mention tokens land inside
                        // paragraph text.
                        val source = unwrapMarkdown(content) ?: content
                        blocks.addAll(markdownBlocks(replaceAtTags(source, message, names)))
                    }
                    else -> {
                        // Text-like element: its content name-resolves the same
                        // way `<at/>` tags do in the markdown path.
                        flushButtons()
                        // Blank text elements add nothing.
                        if (content.isNotBlank()) {
                            blocks.add(BotBlock.Text(replaceAtTags(content, message, names)))
                        }
                    }
                }
        }
        // Flushes a trailing run of buttons that no later element flushed.
        flushButtons()
        if (blocks.isEmpty()) {
            // No block came out of the elements: parse the content the way the flat path would.
            val wrapped = unwrapMarkdown(message.content)
            return markdownBlocks(replaceAtTags(wrapped ?: message.content, message, names))
        }
        return blocks
    }

    // The flat path uses the raw content when there are no elements, and otherwise the flattened
    // legacy-wrapper elements.
    val body = if (elements.isEmpty()) message.content else flattenElements(elements)
    val wrapped = unwrapMarkdown(body)
    val text = replaceAtTags(wrapped ?: body, message, names)
    // Lines are parsed only when the markdown flag is set or a wrapper was found; otherwise the
    // whole text becomes one Text block.
    return if (markdown || wrapped != null) markdownBlocks(text) else listOf(BotBlock.Text(text))
}


/** Minimal markdown-ish segmentation into paragraphs, headings, code blocks and button rows. */
fun markdownBlocks(raw: String): List<BotBlock> {
    val blocks = mutableListOf<BotBlock>()
    val code = mutableListOf<String>()
    val paragraph = mutableListOf<String>()
    var inCode = false

    fun flushParagraph() {
        if (paragraph.isNotEmpty()) {
            blocks += BotBlock.Text(paragraph.joinToString("\n"))
        }
        paragraph.clear()
    }

    // Input is capped at 8,000 characters first and then at 120 lines, which bounds the work on
    // large bot payloads; anything beyond is dropped.
    raw
        .take(8_000)
        .lines()
        .take(120)
        .forEach { line ->
            when {
                // A fence line toggles code mode and its own text is discarded. Opening a fence
                // flushes the current paragraph, and closing it emits a code block, even an empty
                // one.
                line.trimStart().startsWith("```") -> {
                    if (inCode) {
                        blocks += BotBlock.Code(code.joinToString("\n"))
                        code.clear()
                    } else {
                        flushParagraph()
                    }
                    inCode = !inCode
                }
                // Lines inside a fence are kept verbatim, including their indentation.
                inCode -> code += line
                else -> {
                    // A line made only of button tags becomes one row of buttons.
                    val tagMatches = buttonTag.findAll(line).toList()
                    // A line counts as a button row when it has tags and nothing else remains
                    // after removing them. "<button>Yes</button> <button>No</button>" leaves a
                    // single space, which trims to empty, so the line becomes one row of two
                    // buttons.
                    if (tagMatches.isNotEmpty() &&
                        buttonTag.replace(line, "").trim().trim(*charArrayOf()).isEmpty()
                    ) {
                        flushParagraph()
                        val buttons = tagMatches.mapNotNull { match ->
                            var attrs = JsonObject(tagAttrs(match.groupValues[2]).mapValues { JsonPrimitive(it.value) })
                            val kind = if (match.groupValues[1].equals("link", ignoreCase = true)) "link" else "button"
                            // The label is the inner text; a self-closing tag has no inner text,
                            // so its label is empty.
                            val label = match.groupValues[3]
                            // A callback tag without any id attribute gets its
                            // label (or inner text) as the action id.
                            if (attrs.s("action_id") == null && attrs.s("") == null &&
                                attrs.s("key") == null && attrs.s("value") == null
                            ) {
                                // A missing action is treated as a callback. Only callbacks get a
                                // synthesized action_id, taken from a label attribute or else the
                                // trimmed inner text, so "<button>Yes</button>" gets the action_id
                                // "Yes".
                                val action = attrs.s("action") ?: "callback"
                                if (action == "callback") {
                                    attrs = JsonObject(
                                        attrs + ("action_id" to JsonPrimitive(attrs.s("label") ?: label.trim())),
                                    )
                                }
                            }
                            botButtonFromAttrs(kind, attrs, label, null)
                        }
                        // If every button is rejected, no row is added, although the paragraph has
                        // already been flushed.
                        if (buttons.isNotEmpty()) blocks += BotBlock.Buttons(buttons)
                    } else {
                        // On mixed lines the button tags are removed and the remaining text is
                        // kept.
                        val stripped = buttonTag.replace(line, "")
                        val plain = stripped.trim()
                        when {
                            // A blank line ends the current paragraph.
                            plain.isEmpty() -> flushParagraph()
                            // Heading: the level is the count of leading '#'.
                            Regex("").containsMatchIn(plain) -> {
                                flushParagraph()
                                // For "## Setup" this gives level 2 and the text "Setup".
                                val level = plain.takeWhile { it == '#' }.length
                                blocks += BotBlock.Text(
                                    plain.drop(level).trim(),
                                    level = level,
                                )
                            }
                            Regex("").containsMatchIn(plain) ->
                                paragraph += "" + plain.drop(1).trim()
                            // Blockquote marker.
                            plain.startsWith(">") ->
                                paragraph += "" + plain.removePrefix(">").trim()
                            // Table row: cells are trimmed and joined into one line.
                            plain.startsWith("|") && plain.endsWith("|") -> {
                                val cells = plain.trim(*charArrayOf()).split(*charArrayOf()).map { it.trim() }
                                if (!cells.all { cell -> Regex("").matches(cell) }) {
                                    paragraph += cells.joinToString("")
                                }
                            }
                            else -> paragraph += stripped
                        }
                    }
                }
            }
        }

    // Code after an unclosed fence is still emitted as a code block, provided at least one line
    // was collected.
    if (inCode && code.isNotEmpty()) {
        blocks += BotBlock.Code(code.joinToString("\n"))
    }
    flushParagraph()
    // When nothing is produced, the full raw text, not the capped text, comes back as one block,
    // so blank input still yields a single Text.
    return blocks.ifEmpty { listOf(BotBlock.Text(raw)) }
}

private val attrPattern = Regex("")
private val buttonTag = Regex("""<\s*(button|btn|link)\b([^<>]*?)(?:/\s*>|>(.*?)<\s*/\s*\1\s*>)""", RegexOption.IGNORE_CASE)
private val inlinePattern = Regex("")

/**
 * Walks the matches in order, copying the text between matches unchanged and styling each matched
 * part according to which group captured it.
 */
private fun inlineMarkdown(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    var cursor = 0
    inlinePattern.findAll(text).forEach { match ->
        append(text.substring(cursor, match.range.first))
        val bold = match.groups[1]?.value
        val code = match.groups[2]?.value
        val label = match.groups[3]?.value
        val url = match.groups[4]?.value
        val bareUrl = match.groups[5]?.value
        val highlight = match.groups[6]?.value
        // Groups are checked in the order highlight, bold, code, labeled link, bare URL, and the
        // first non-null one wins; a match with none of them contributes nothing.
        when {
            highlight != null -> withStyle(
                SpanStyle(color = linkColor, fontWeight = FontWeight.W600),
            ) { append(highlight) }
            bold != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            // Inline code gets the link color at 12 percent alpha as its background.
            code != null -> withStyle(
                SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = linkColor.copy(alpha = 0.12f),
                ),
            ) { append(code) }
            // A labeled link needs both a label and a URL; the URL is attached as a
            // LinkAnnotation.Url, which Compose opens through the platform URI handler when
            // tapped.
            label != null && url != null -> withLink(
                LinkAnnotation.Url(
                    url,
                    styles = TextLinkStyles(
                        style = SpanStyle(
                            color = linkColor,
                            textDecoration = TextDecoration.Underline,
                        ),
                    ),
                ),
            ) { append(label) }
            bareUrl != null -> withLink(
                LinkAnnotation.Url(
                    bareUrl,
                    styles = TextLinkStyles(
                        style = SpanStyle(
                            color = linkColor,
                            textDecoration = TextDecoration.Underline,
                        ),
                    ),
                ),
            ) { append(bareUrl) }
        }
        // range.last is inclusive, so the cursor moves to the first character after the match.
        cursor = match.range.last + 1
    }
    // Appends whatever text follows the last match.
    append(text.substring(cursor))
}
