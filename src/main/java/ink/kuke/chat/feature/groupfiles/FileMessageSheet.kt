package ink.kuke.chat.feature.groupfiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.groupplus.formatBytes
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 聊天里点开一条文件消息：文件图标、名字和大小；没过期时给出打开 / 保存到下载（视频还能播放），
 * 过期了只说明一下。
 */
@Composable
fun FileMessageSheet(
    graph: AppGraph,
    conversationId: Long,
    fileId: Long,
    name: String,
    size: Long,
    expired: Boolean,
    contentType: String?,
    onDismiss: () -> Unit,
) {
    val colors = KcTheme.colors
    KcSheet(onDismiss) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(colors.panelMuted), contentAlignment = Alignment.Center) {
                KcIcon(fileIcon(name, contentType), colors.text, size = 22.dp)
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(name, color = colors.text, style = KcTheme.type.rowTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    formatBytes(size) + if (expired) " · 已过期" else "",
                    color = if (expired) colors.warn else colors.muted,
                    style = KcTheme.type.caption,
                )
            }
        }
        if (expired) {
            Text(
                "这个文件已经过期，下载不了了。",
                color = colors.muted,
                style = KcTheme.type.secondary,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        } else {
            FileDownloadRows(graph, conversationId, fileId, name, size, contentType, onDismiss)
        }
        Box(Modifier.height(8.dp))
    }
}
