package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.icons.KcIcons

@Composable
/** 一行购买记录：左段「档位标签 + 操作 + 付费周期」+ 操作人与时间，右段「72 币」/「免费」。 */
private fun RecordRow(record: PlusRecord) {
    val p = plusInk()
    val ops =
        when {
            // Source is checked before action, so a backend grant or revoke is labelled as such
            // whatever its action; an unknown action reads as "开通".
            record.source == "grant" -> "后台赠送"
            record.source == "revoke" -> "后台取消"
            record.action == "upgrade" -> "升级"
            record.action == "renew" -> "续期"
            record.action == "revoke" -> "取消"
            record.action == "grant" -> "赠送"
            else -> "开通"
        }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Prefers newTier so an upgrade shows its target tier; a blank tier or "free" gets
                // no tag.
                val tier = record.newTier ?: record.tier
                if (!tier.isNullOrBlank() && tier != "free") PlusTierTag(tier, Modifier.padding(end = 8.dp), compact = true)
                Text(ops, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.W600)
                record.period?.let {
                    Text(
                        if (it == "year") "年付" else "月付",
                        Modifier.padding(start = 8.dp),
                        color = p.sub,
                        fontSize = 13.sp
                    )
                }
            }
            Text(
                text = (record.user?.displayName ?: "后台") + " · " + plusTime(record.createdAt),
                Modifier.padding(top = 5.dp),
                color = p.faint,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Zero or negative amounts show "免费" instead of a coin figure.
        if (record.amount > 0) {
            CoinMark(14.dp)
            Text(
                formatCoins(record.amount),
                Modifier.padding(start = 5.dp),
                color = p.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.W600
            )
        } else {
            Text("免费", color = p.sub, fontSize = 13.sp)
        }
    }
}

/**
 * A disabled file feature wins over any quota; a null or zero quota means temporary files only.
 */
private fun fileValue(spec: PlusTierSpec): String =
    if (!spec.fileEnabled) {
        "未解锁"
    } else if ((spec.fileQuotaBytes ?: 0L) > 0L) {
        "${formatBytes(spec.fileQuotaBytes!!)} 空间"
    } else {
        "临时文件"
    }

fun perksOf(spec: PlusTierSpec, showTemp: Boolean): List<PlusPerk> = buildList {
    add(PlusPerk(KcIcons.users, "群成员上限", "${formatLimit(spec.memberLimit)} 人"))
    add(PlusPerk(KcIcons.message, "云端消息", "${formatLimit(spec.messageLimit)} 条"))
    add(PlusPerk(KcIcons.folder, "群文件", fileValue(spec), locked = !spec.fileEnabled))
    if (showTemp) {
        // A null or non-positive size is shown as "—" and locked.
        val tempMax = spec.fileTempMaxBytes?.takeIf { it > 0 }
        add(
            PlusPerk(
                KcIcons.clock,
                "临时文件",
                tempMax?.let { "单个 ${formatBytes(it)}" } ?: "—",
                locked = tempMax == null
            )
        )
    }
    add(PlusPerk(KcIcons.star, "精华上限", "${formatLimit(spec.featuredLimit)} 条"))
}
