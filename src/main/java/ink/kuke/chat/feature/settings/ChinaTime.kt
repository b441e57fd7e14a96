/*
 * Formats ISO timestamps for display in the fixed Asia/Shanghai zone, using one shared formatter
 * built once at load time.
 */
package ink.kuke.chat.feature.settings

import ink.kuke.chat.core.ui.parseInstant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val ChinaFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Asia/Shanghai"))

/** ISO 时间按北京时间显示为「yyyy-MM-dd HH:mm」；解析不了时原样返回，null 为空串。 */
fun chinaTime(iso: String?): String = parseInstant(iso)?.let { ChinaFormat.format(it) } ?: iso.orEmpty()
