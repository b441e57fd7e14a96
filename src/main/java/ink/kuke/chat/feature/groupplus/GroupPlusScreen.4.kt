package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons

/**
 * Only the tier's key reaches the callback, so the receiver identifies the chosen tier by key
 * rather than by the spec object.
 */
private fun selectPlusTier(function: (String) -> Unit, spec: PlusTierSpec) {
    function(spec.key)
}

/**
 * Maps an upgrade reason to its user-facing prompt. A null or unrecognised reason yields null, so
 * callers can show no prompt at all.
 */
fun upgradeReasonText(reason: String?): String? = when (reason) {
    "members" -> "群人数已经满了：升级后可以容纳更多成员。"
    "messages" -> "升级后，云端会保留更多聊天记录。"
    "files" -> "群文件需要 Pro 及以上的档位才能使用。"
    "featured" -> "精华消息已经达到上限：升级后可以保存更多精华。"
    else -> null
}

@Composable
internal fun PlusUnavailable() {
    val ink = plusInk()
    // Vertical scrolling keeps the message reachable when the available height is small, such as
    // in landscape or with large font scaling.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(ink.wash2), contentAlignment = Alignment.Center) {
            KcIcon(KcIcons.sparkles, ink.ink, size = 28.dp)
        }
        Text("群升级暂未开放", color = ink.ink, fontSize = 18.sp, fontWeight = FontWeight.W600, modifier = Modifier.padding(top = 18.dp))
        Text(
            "更大的群、群文件和更长的云端记录正在路上，敬请期待。",
            color = ink.sub, fontSize = 13.5.sp, textAlign = TextAlign.Center, lineHeight = 20.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
