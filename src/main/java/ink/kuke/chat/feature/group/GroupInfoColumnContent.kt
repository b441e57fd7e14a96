/*
 * Renders a group's settings section: a switch for muting all members, a row of chips for the
 * message rate limit, and a row of chips for the typing-indicator mode followed by a caption. Each
 * control reads its current state from the GroupDetail given to the constructor. On interaction,
 * it sends a one-key JSON object to model.patch at "/settings" and hands whatever that callback
 * receives to say along with the stored context. Nothing here changes the detail locally, so a
 * selection only moves once a new GroupDetail is supplied.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.chat.Chip
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class GroupInfoColumnContent(
    private val detail: GroupDetail,
    private val model: GroupModel,
    private val context: Context,
    private val colors: KcColors
) {
    /**
     * Because this is a ColumnScope extension, it can only be called inside a Column; it then
     * wraps its own Column so the three sections stack vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Column {
            // The switch shows detail.allMuted, and onChange sends the new Boolean under
            // all_muted.
            SwitchRow(
                KcIcons.muted,
                "全员禁言",
                detail.allMuted,
                onChange = {
                    model.patch(
                        "/settings",
                        buildJsonObject { put("all_muted", it) }
                    ) { say(context, it) }
                }
            )
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("发言限频", color = colors.text, style = KcTheme.type.rowTitle)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each pair is a per-minute count and its label, with 0 paired with the
                    // not-enabled label. A chip is selected only when detail.rateLimit equals its
                    // value exactly, so a stored value such as 20 highlights no chip.
                    listOf(0 to "未开启", 10 to "每分钟 10 条", 5 to "每分钟 5 条").forEach { (value, label) ->
                        Chip(
                            label,
                            detail.rateLimit == value,
                            onClick = {
                                model.patch(
                                    "/settings",
                                    buildJsonObject { put("message_rate_limit_per_minute", value) }
                                ) { say(context, it) }
                            }
                        )
                    }
                }
            }
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("显示正在输入", color = colors.text, style = KcTheme.type.rowTitle)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The FlowRow holds this single Row, so the three chips wrap as one unit
                    // rather than one by one.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // These strings are sent unchanged as typing_indicator, and selection
                        // also relies on detail.typingIndicator matching one exactly.
                        listOf("off" to "关闭", "auto" to "自动", "on" to "开启").forEach { (value, label) ->
                            Chip(
                                label,
                                detail.typingIndicator == value,
                                onClick = {
                                    model.patch(
                                        "/settings",
                                        buildJsonObject { put("typing_indicator", value) }
                                    ) { say(context, it) }
                                }
                            )
                        }
                    }
                }
                // Any typingIndicator other than "on" or "off", including "auto" or an unexpected
                // string, falls to the else caption, which is the one mentioning the 200-member
                // threshold.
                Text(
                    when (detail.typingIndicator) {
                        "on" -> "大群里也会显示谁在输入"
                        "off" -> "群里不显示谁在输入"
                        else -> "成员超过 200 人时不显示谁在输入"
                    },
                    color = colors.muted,
                    style = KcTheme.type.caption
                )
            }
        }
    }
}
