package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Plan status strip: the current tier tag, its expiry text, member, featured and file quota meters,
// and the file grace-period notice.
@Composable
private fun StatusStrip(info: PlusInfo, tier: String, onClick: () -> Unit) {
    val ink = plusInk()
    val limits = info.limits
    val usage = info.usage
    val expiresAt = info.expiresAt
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ink.wash)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前", color = ink.sub, fontSize = 13.sp)
            Spacer(Modifier.width(10.dp))
            if (tier == "free") Text("免费版", color = ink.ink, fontSize = 13.sp, fontWeight = FontWeight.W600)
            else PlusTierTag(tier, null, selected = false, ghost = true)
            Spacer(Modifier.width(10.dp))
            val permanent = PlusTiers.isPermanent(tier, expiresAt, info.permanent)
            val remaining = if (permanent) null else remainingText(expiresAt)
            Text(
                buildAnnotatedString {
                    // Branch order matters: a free tier shows the upgrade hint even if an expiry
                    // is set, and a permanent tier is caught before the null-expiry check, so it
                    // reads as never expiring rather than merely active.
                    when {
                        tier == "free" -> append("升级后立即生效")
                        permanent -> withStyle(SpanStyle(color = ink.ink, fontWeight = FontWeight.W600)) {
                            append("永久 · 不会到期")
                        }
                        expiresAt == null -> append("生效中")
                        else -> {
                            // When remainingText returns null, the countdown and separator are
                            // dropped and only the expiry date is shown.
                            if (remaining != null) {
                                append("还剩 ")
                                withStyle(SpanStyle(color = ink.ink, fontWeight = FontWeight.W600)) { append(remaining) }
                                append(" · ")
                            }
                            append("${plusTime(expiresAt)} 到期")
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                color = ink.sub,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Unlimited members, or no member limit at all, pass 0 as the meter's limit, the same
            // 0 the placeholder file meters pass.
            Meter(
                "成员",
                limits.memberText(usage.memberCount, ::formatLimit),
                usage.memberCount.toLong(),
                if (limits.unlimitedMembers) 0 else limits.memberLimit?.toLong() ?: 0,
                Modifier.weight(1f)
            )
            Meter("精华", "${formatLimit(usage.featuredCount)} / ${formatLimit(limits.featuredLimit)}", usage.featuredCount.toLong(), limits.featuredLimit.toLong(), Modifier.weight(1f))
            val fileQuota = limits.fileQuotaBytes
            // Clipping before clickable keeps the press feedback inside the rounded corners; every
            // file meter variant fires the same onClick as the grace notice's manage link.
            val fileModifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onClick)
            // Only a positive quota gets a real usage meter; enabled with a null or zero quota
            // falls to the temporary-files label, and disabled shows the locked one.
            if (limits.fileEnabled && fileQuota != null && fileQuota > 0) {
                Meter("群文件", "${formatBytes(usage.fileBytesUsed)} / ${formatBytes(fileQuota)}", usage.fileBytesUsed, fileQuota, fileModifier)
            } else if (limits.fileEnabled) {
                Meter("群文件", "仅临时文件", 0, 0, fileModifier, dim = true)
            } else {
                Meter("群文件", "未解锁", 0, 0, fileModifier, dim = true, locked = true)
            }
        }
        // Shown only in the "grace" state; a null graceUntil drops the deadline clause but keeps
        // the file count, size and renewal note.
        if (info.files.state == "grace") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "群文件宽限期：${info.files.fileCount} 个文件（${formatBytes(info.files.usedBytes)}），${info.files.graceUntil?.let { "${plusTime(it)} 前可下载、删除，不能上传；" }.orEmpty()}续费后恢复",
                    modifier = Modifier.weight(1f),
                    color = ink.warn,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
                Text(
                    "管理",
                    modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
                    color = ink.ink,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.W600
                )
            }
        }
    }
}
