/*
 * Renders file cards for the chat list. fileMetaOf builds a FileMeta from a message's file
 * metadata, and live per-file state from LiveFiles overrides the stored expiry and permanence.
 * MessageFileCard shows that model with the download state that FileDownloads holds for the same
 * id. PendingFileCard shows an OutgoingFile during upload, with a cancel button and a progress
 * bar, or after a failure, with retry and delete capsules. Both cards use the same rounded,
 * bordered container width of 220 to 270 dp.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.feature.groupfiles.FileDownload
import ink.kuke.chat.feature.groupfiles.FileDownloads
import ink.kuke.chat.feature.groupfiles.KcProgressBar
import ink.kuke.chat.feature.groupfiles.fileIcon
import ink.kuke.chat.feature.groupfiles.isVideoFile
import ink.kuke.chat.feature.groupfiles.ratio
import ink.kuke.chat.feature.groupplus.formatBytes
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Returns null when the metadata has no file object or that object has no id. When the id is
 * present, a missing name falls back to a generic label and a missing size falls back to 0.
 */
fun fileMetaOf(message: Message): FileMeta? {
    val file = message.metadata?.o("file") ?: return null
    val id = file.l("id") ?: return null
    // Live state, when known, takes precedence over the message's metadata snapshot.
    val state = LiveFiles.states[id]
    // When live state exists, its expiresAt is used even if it is null, so a live null replaces
    // the snapshot's expiry. Permanence falls back to the metadata flag only when no live value is
    // present, and that flag counts as permanent only when it is explicitly true.
    return FileMeta(
        id = id,
        name = file.s("name") ?: "文件",
        size = file.l("size") ?: 0,
        contentType = file.s("content_type"),
        expiresAt = if (state != null) state.expiresAt else file.s("expires_at"),
        permanent = state?.permanent ?: (file.b("permanent") == true),
    )
}

/** Card for a sent file message: a file-type icon (or a play cover for an unexpired
 *  video), the name, and a size/status line. Tap runs [onClick]; long-press uses the
 *  message long-press action. Shows download progress while a download is running. */
@Composable
fun MessageFileCard(meta: FileMeta, onClick: () -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val context = LocalContext.current
    // Computed once per composition. It gates the video cover, the colors, the status text and the
    // progress bar below.
    val expired = meta.isExpired()
    val video = isVideoFile(meta.name, meta.contentType)
    // Refresh this file's download state whenever the card is shown for an id.
    LaunchedEffect(meta.id) { FileDownloads.refresh(context, meta.id) }
    // A null entry means there is no download record. The status then falls through to the
    // permanence labels.
    val dl = FileDownloads.states[meta.id]
    val localLongPress = LocalMessageLongPress.current

    // clip comes before combinedClickable, so the press feedback stays inside the rounded shape.
    // padding comes after it, so the whole card, padding included, is tappable.
    Column(
        modifier = Modifier
            .widthIn(min = 220.dp, max = 270.dp)
            .shadow(1.dp, RoundedCornerShape(12.dp))
            .background(c.panel, RoundedCornerShape(12.dp))
            .border(1.dp, c.accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .combinedClickable(onLongClick = localLongPress, onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only an unexpired video gets the play cover. An expired video falls back to its
            // file-type icon in the subtle color.
            Box(
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (video && !expired) c.fill else c.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                if (video && !expired) {
                    KcIcon(KcIcons.play, c.onFill, size = 20.dp)
                } else {
                    KcIcon(
                        fileIcon(meta.name, meta.contentType),
                        if (expired) c.subtle else c.accent,
                        size = 22.dp,
                    )
                }
            }
            Column(modifier = Modifier.padding(start = 10.dp)) {
                Text(meta.name, style = t.rowTitle, color = if (expired) c.subtle else c.text,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Branches are checked in order, so an expired file shows the expired label even
                // while a download is Running. A ratio of 0.456 gives 45 percent because toInt
                // truncates. A null ratio shows the downloading label with no percentage.
                val status = when {
                    expired -> "已过期"
                    dl is FileDownload.Running ->
                        ratio(dl, meta.size)?.let { "下载中 ${(it * 100).toInt()}%" } ?: "下载中"
                    dl is FileDownload.Done -> "已下载"
                    meta.permanent -> "永久"
                    else -> "限时保留"
                }
                Text("${formatBytes(meta.size)} · $status", style = t.caption,
                    color = if (expired) c.warn else c.muted)
            }
        }
        // The bar is hidden once the file is expired, even if a Running download state remains.
        if (dl is FileDownload.Running && !expired) {
            KcProgressBar(ratio(dl, meta.size), Modifier.padding(top = 10.dp), height = 3.dp)
        }
    }
}

/** Card for a file that is still uploading or whose upload failed. While uploading it
 *  shows a cancel button and a progress bar; when [failed] it shows [error] (if any)
 *  and retry/delete capsules. */
@Composable
fun PendingFileCard(
    file: OutgoingFile,
    failed: Boolean,
    error: String?,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val picked = file.picked
    val progress = file.progress
    // Failure wins over progress. A progress of 1 or more means every byte is sent, so the card
    // shows a processing label. A percentage appears only after some bytes are sent: progress 0.5
    // with sent 1024 gives 50 percent. Otherwise only the plain uploading label appears.
    val status = when {
        failed -> "失败"
        progress != null && progress >= 1f -> "处理中…"
        progress != null && file.sent > 0 -> "上传中 ${(progress * 100).toInt()}%"
        else -> "上传中"
    }
    Column(
        modifier = Modifier
            .widthIn(min = 220.dp, max = 270.dp)
            .shadow(1.dp, RoundedCornerShape(12.dp))
            .background(c.panel, RoundedCornerShape(12.dp))
            .border(1.dp, (if (failed) c.danger else c.accent).copy(alpha = 0.18f),
                RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(10.dp)).background(c.accentSoft),
                contentAlignment = Alignment.Center
            ) {
                KcIcon(fileIcon(picked.name, picked.mime), if (failed) c.subtle else c.accent, size = 22.dp)
            }
            // weight(1f) lets the text column take the remaining row width, which keeps the cancel
            // button at the trailing edge.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    picked.name, style = t.rowTitle, color = c.text,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                // A negative picked size is treated as unknown and replaced by a label instead of
                // being formatted.
                val size = if (picked.size >= 0) formatBytes(picked.size) else "未知大小"
                Text("$size · $status", style = t.caption, color = if (failed) c.danger else c.muted)
            }
            // The cancel button appears only while the upload is not failed. In the failed state,
            // the delete capsule calls the same onCancel.
            if (!failed) {
                // The same interaction source drives pressScale, which shrinks the button to 0.9
                // while pressed, and clickable. The null indication means there is no ripple.
                val src = rememberInteraction()
                Box(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(26.dp)
                        .pressScale(src, 0.9f)
                        .clip(CircleShape)
                        .background(c.panelMuted)
                        .clickable(src, null, onClick = onCancel),
                    contentAlignment = Alignment.Center
                ) {
                    KcIcon(KcIcons.close, c.muted, size = 14.dp, contentDescription = "取消发送")
                }
            }
        }
        if (failed) {
            // A null or blank error adds no line, so the capsules move up under the title row.
            if (!error.isNullOrBlank()) {
                Text(error, modifier = Modifier.padding(top = 8.dp), style = t.caption,
                    color = c.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FileCapsule("重试", primary = true, onClick = onRetry)
                FileCapsule("删除", primary = false, onClick = onCancel)
            }
        } else {
            // No known fraction until the first bytes have been sent.
            KcProgressBar(
                progress?.takeIf { file.sent > 0 },
                Modifier.padding(top = 10.dp),
                height = 3.dp
            )
        }
    }
}

/** Compact text action capsule; [primary] uses the inverted (text-colored) fill. */
@Composable
private fun FileCapsule(text: String, primary: Boolean, onClick: () -> Unit) {
    // A primary capsule swaps the card's colors, using the text color as fill and the panel color
    // for the label. A non-primary capsule uses the muted panel fill with text-colored label.
    val c = KcTheme.colors
    val src = rememberInteraction()
    // The interaction source is shared by pressScale, at its default scale, and clickable, so a
    // press scales the capsule without a ripple. The horizontal padding sits inside the clickable
    // area.
    Box(
        modifier = Modifier
            .height(30.dp).pressScale(src)
            .clip(CircleShape)
            .background(if (primary) c.text else c.panelMuted)
            .clickable(src, null, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, style = KcTheme.type.caption, color = if (primary) c.panel else c.text)
    }
}
