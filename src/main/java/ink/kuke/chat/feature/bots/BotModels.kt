/*
 * Parses bot description text into command definitions and formats ratings, counts and ISO dates
 * for display. parseBotCommands scans line by line: each line starting with "/" opens a command,
 * and later non-empty lines are appended to the last command's description. The three formatters
 * are independent of the parser and of each other.
 */
package ink.kuke.chat.feature.bots

import ink.kuke.chat.core.ui.parseInstant
import java.time.ZoneId

// 参数记号：<必填> 或 [可选]，可带 ":说明"，其后须为空白或行尾
private val ParamToken = Regex("""^([<\[])([^\s<>\[\]:]+)(?::([^<>\[\]]*))?([>\]])(?=\s|$)""")

/** 把 Bot 说明按行解析成命令定义。 */
fun parseBotCommands(text: String?): List<BotCommandLine> {
    val commands = mutableListOf<BotCommandLine>()
    (text ?: "").lines().forEach { raw ->
        val trimmed = raw.trim()
        if (trimmed.startsWith("/")) {
            val spaceIndex = trimmed.indexOfFirst { it.isWhitespace() }
            // The path ends at the first whitespace, e.g. "/weather <city> today" gives
            // "/weather".
            val path = if (spaceIndex < 0) trimmed else trimmed.substring(0, spaceIndex)
            var remainder = trimmed.removePrefix(path).trim()
            val params = mutableListOf<String>()
            while (true) {
                val match = ParamToken.find(remainder) ?: break
                val required = match.groupValues[1] == "<"
                // Bracket kinds must match, so "<id]" stops parsing and stays in the description.
                val isClosed = (match.groupValues[1] == "<") == (match.groupValues[4] == ">")
                if (!isClosed) break
                // Any ":explanation" part is dropped, e.g. "<id:user id>" shows as "<id>".
                val display = if (required) "<${match.groupValues[2]}>" else "[${match.groupValues[2]}]"
                params.add(display)
                remainder = remainder.substring(match.value.length).trim()
            }
            // Whatever follows the last parameter token becomes the description.
            commands.add(BotCommandLine(path, params, remainder))
        } else if (trimmed.isNotEmpty() && commands.isNotEmpty()) {
            // 命令上下文续行：追加到上一个命令的描述
            val prev = commands.removeAt(commands.lastIndex)
            // trim keeps a leading space out when the previous description was empty.
            commands.add(prev.copy(description = "${prev.description} $trimmed".trim()))
        }
    }
    return commands
}

/** 星级显示：整数去小数点。 */
fun ratingText(value: Double): String =
    if (value % 1 == 0.0) value.toInt().toString() else String.format("%.1f", value)

/** 计数友好展示：超过 1 万用 "1.2万"。 */
fun countText(value: Int): String {
    // Integer division truncates, e.g. 123456 gives "12万".
    if (value >= 100000) return "${value / 10000}万"
    // For example, 12345 gives "1.2万".
    if (value >= 10000) return String.format("%.1f万", value / 10000.0)
    // For example, 1234 gives "1,234".
    if (value >= 1000) return String.format("%,d", value)
    return value.toString()
}

/** 格式化 ISO 日期为 `YYYY/MM/DD`。 */
fun dateText(iso: String?): String {
    // Returns "" when parseInstant yields null.
    val instant = parseInstant(iso) ?: return ""
    val local = instant.atZone(ZoneId.systemDefault()).toLocalDate()
    // LocalDate prints as yyyy-MM-dd, so dashes become slashes.
    return local.toString().replace('-', '/')
}
