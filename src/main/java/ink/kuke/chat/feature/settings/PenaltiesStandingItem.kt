/*
 * Renders the penalty-standing card from one Standing. It shows the point total, a line on how
 * points expire and what the next threshold triggers, and then optional ban and mute notices. The
 * ban notice depends only on standing.ban. The mute notice depends only on the caller's mutedUntil
 * flag.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// mutedUntil is true while the account is currently muted.
@Composable
internal fun LazyItemScope.PenaltiesStandingItem(
    colors: KcColors,
    standing: Standing,
    type: KcType,
    mutedUntil: Boolean,
) {
    // The first 16 dp padding comes before clip and background, so it insets the card from the row
    // edges. The last 16 dp falls inside the panel colour and pads the text.
    Column(
        Modifier.padding(horizontal = 16.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(colors.panel)
        .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
        Text(
            text = standing.points.toString(),
            color = colors.text,
            style = type.display,
        )
        Text(
            text = " 分",
            modifier = Modifier.padding(bottom = 3.dp),
            color = colors.muted,
            style = type.secondary,
        )
        }
        // A null nextThreshold makes the text say the top tier is reached. For example, windowDays
        // 30 and nextThreshold 10 read: points from the last 30 days, each expiring after 30 days,
        // and reaching 10 triggers describePenalty(nextPenalty).
        Text(
            text = "近 ${standing.windowDays} 天累计记分，满 ${standing.windowDays} 天自动失效。${
                standing.nextThreshold?.let { "累计到 $it 分会触发：${describePenalty(standing.nextPenalty)}。" }
                    ?: "已达到最高一档处置。"
            }",
            modifier = Modifier.padding(top = 6.dp),
            color = colors.muted,
            style = type.caption,
        )
        // A permanent flag and a missing bannedUntil both show as a permanent ban. The reason
        // suffix is added only when the reason is non-null.
        standing.ban?.let { ban ->
            Text(
                text = "账号封禁中，${
                    if (ban.permanent || ban.bannedUntil == null) {
                        "永久封禁"
                    } else {
                        "至 ${chinaTime(ban.bannedUntil)}"
                    }
                }。${ban.reason?.let { "原因：$it" } ?: ""}",
                modifier = Modifier.padding(top = 10.dp),
                color = colors.danger,
                style = type.secondary,
            )
        }
        // The text formats standing.mutedUntil, not this flag. It says the account can still log
        // in and view but cannot post.
        if (mutedUntil) {
            Text(
                text = "禁言中，${
                    chinaTime(standing.mutedUntil)
                } 解除。期间可以正常登录和查看，但不能发布内容。${
                    standing.muteReason?.let { "原因：$it" } ?: ""
                }",
                modifier = Modifier.padding(top = 10.dp),
                color = colors.warn,
                style = type.secondary,
            )
        }
    }
}
