package ink.kuke.chat.feature.share

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ink.kuke.chat.feature.groupfiles.fileIcon
import ink.kuke.chat.feature.groupplus.formatBytes
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

// Draws the preview card for a share payload: its summary, text, link host,
// image thumbnails and attached files, followed by notes about what gets sent.
@Composable
private fun PreviewCard(payload: SharePayload) {
    val p = plusInk()
    val t = KcTheme.type
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 12.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(p.wash)
                .border(1.dp, p.line, RoundedCornerShape(18.dp))
                .padding(16.dp),
        ) {
            // The summary comes first as a small caption, and every other section is placed below
            // it with top padding.
            Text(
                payload.summary(),
                style = t.caption,
                color = p.faint,
                fontWeight = FontWeight.W500,
                letterSpacing = 0.02.em,
            )

            if (payload.hasText) {
                // Four lines with an ellipsis is just the preview height. The card never changes
                // payload.text itself.
                Text(
                    payload.text,
                    style = t.body,
                    color = p.ink,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // 链接预览：只在客户端展示域名，不抓取网页
                payload.firstLink()?.let { url ->
                    val host = runCatching { Uri.parse(url).host }.getOrNull()?.removePrefix("www.")
                    if (!host.isNullOrBlank()) {
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.padding(top = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            KcIcon(KcIcons.link, tint = p.sub, size = 13.dp)
                            Text(
                                host,
                                style = t.caption,
                                color = p.sub,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(start = 6.dp),
                            )
                        }
                    }
                }
            }

            if (payload.images.isNotEmpty()) {
                // 58dp 圆角方格，超量的合进最后一格的 +N 遮罩
                val shown = payload.images.take(5)
                // Only five tiles are ever drawn. For 8 images, shown has 5 and more is 3. With
                // five or fewer images, more is 0 and no overlay appears.
                val more = payload.images.size - shown.size
                // The row does not scroll. Five 58dp tiles with four 8dp gaps take 322dp, and the
                // cap of five keeps the row within that width.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    shown.forEachIndexed { i, atch ->
                        Box(
                            modifier = Modifier
                                .size(58.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(p.wash2)
                                .border(0.5.dp, p.line, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Crop fills the whole 58dp square whatever the image's aspect ratio.
                            // The attachment name doubles as the accessibility label.
                            AsyncImage(
                                model = atch.uri,
                                contentDescription = atch.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            // The "+N" overlay sits over the fifth image itself, so the last
                            // visible thumbnail is dimmed rather than replaced.
                            if (i == shown.lastIndex && more > 0) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(Color.Black.copy(alpha = 0.45f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "+$more",
                                        color = Color.White,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.W600,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            if (payload.files.isNotEmpty()) {
                // 行样式：36 图标块 + 名 + 大小
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.padding(top = 12.dp),
                ) {
                    payload.files.take(3).forEach { atch ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(p.wash2),
                                contentAlignment = Alignment.Center,
                            ) {
                                KcIcon(
                                    fileIcon(atch.name, atch.mime),
                                    tint = p.ink,
                                    size = 18.dp,
                                )
                            }
                            // weight(1f) gives the name column the width left after the 36dp icon.
                            // Without it a long name would not be bounded, and the single-line
                            // ellipsis would not apply.
                            Column(
                                modifier = Modifier
                                    .padding(start = 12.dp)
                                    .weight(1f),
                            ) {
                                Text(
                                    atch.name,
                                    style = t.secondary,
                                    color = p.ink,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A negative size marks an unknown length. It is shown as text
                                // instead of being passed to formatBytes.
                                Text(
                                    if (atch.size >= 0) formatBytes(atch.size) else "未知大小",
                                    style = t.caption.copy(
                                        fontFeatureSettings = "tnum",
                                    ),
                                    color = p.faint,
                                )
                            }
                        }
                    }
                    // This count matches the take(3) above. For 7 files, three rows are listed and
                    // the line reads "还有 4 个".
                    if (payload.files.size > 3) {
                        Text(
                            "还有 ${payload.files.size - 3} 个",
                            style = t.caption,
                            color = p.faint,
                        )
                    }
                }
            }
        }

        // 卡片下方的提示
        val notes = buildList {
            // Each note is independent, and they appear in this fixed order. Any combination,
            // including none, can show.
            if (payload.files.isNotEmpty()) add("视频和文件会发到群文件；私聊暂时只能发送文字和图片")
            // This only reports the textTruncated flag. The card itself never cuts the text to
            // 2000 characters.
            if (payload.textTruncated) add("文字超过 2000 字，只发送前 2000 字")
            if (payload.skipped.isNotEmpty()) add("有 ${payload.skipped.size} 项读不到或不支持，已跳过")
        }
        notes.forEach { note ->
            Text(
                note,
                style = t.caption,
                color = p.sub,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            )
        }
    }
}
