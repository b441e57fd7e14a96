/*
 * Shows download progress and the file actions in a group-file sheet, built with Compose.
 * KcProgressBar draws either a filling bar or a sweeping chunk. FileDownloadStatus looks up this
 * file's entry in FileDownloads.states and shows progress, saved text or failed text.
 * FileDownloadRows checks that entry once per fileId, shows the status, and offers rows that call
 * FileDownloads or VideoPlayerActivity. Open passes true to the download call and save passes
 * false.
 */
package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.SheetRow
import ink.kuke.chat.feature.groupplus.formatBytes
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 进度条。[ratio] null 表示总量未知：用滚动流光代替——一段色块匀速扫过轨道。
 */
@Composable
fun KcProgressBar(
    ratio: Float?,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    trackColor: androidx.compose.ui.graphics.Color = KcTheme.colors.panelMuted,
    barColor: androidx.compose.ui.graphics.Color = KcTheme.colors.fill,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(trackColor),
    ) {
        if (ratio != null) {
            // The ratio is clamped to 0..1 and eased over 300 ms, so a jump from 0.2 to 0.8 slides
            // instead of snapping.
            val animated by animateFloatAsState(ratio.coerceIn(0f, 1f), tween(300), label = "progress")
            // The width has a floor of 0.02, so a ratio of 0 still draws a 2% sliver and the bar
            // is never blank.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(animated.coerceAtLeast(0.02f))
                    .clip(RoundedCornerShape(height / 2))
                    .background(barColor),
            )
        } else {
            // The phase runs from 0 to 1 every 1200 ms at constant speed, then restarts at 0.
            val phase by rememberInfiniteTransition(label = "indeterminate").animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
                label = "phase",
            )
            // The chunk is 32% of the track width. On a 100 dp track it is 32 dp.
            val chunk = maxWidth * 0.32f
            // The offset is (width + chunk) × phase − chunk. On a 100 dp track, phase 0 gives −32
            // dp, fully hidden left of the track by the clip. Phase 0.5 gives 34 dp. Phase 1 gives
            // 100 dp, just past the right edge.
            Box(
                Modifier
                    .fillMaxHeight()
                    .width(chunk)
                    .offset(x = (maxWidth + chunk) * phase - chunk)
                    .clip(RoundedCornerShape(height / 2))
                    .background(barColor),
            )
        }
    }
}

/** 下载进度行：下载中显示进度条 + 百分比 + 已下/总量，完成显示落点，失败提示重试。 */
@Composable
fun FileDownloadStatus(fileId: Long, size: Long, modifier: Modifier = Modifier) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Nothing is drawn until an entry for this fileId exists.
    val download = FileDownloads.states[fileId] ?: return
    when (download) {
        is FileDownload.Running -> {
            Column(modifier) {
                val ratio = ratio(download, size)
                KcProgressBar(ratio, height = 6.dp)
                // The total from the download wins when it is positive; otherwise the size passed
                // in is used. Total 0 with size 2048 gives "done / 2 KB"-style text. If both are 0
                // or less, only the downloaded amount is shown.
                val total = if (download.total > 0) download.total else size
                val amount = if (total > 0) "${formatBytes(download.done)} / ${formatBytes(total)}"
                else formatBytes(download.done)
                Text(
                    text = when {
                        // Paused is checked first, so a paused download hides its percentage even
                        // when the ratio is known.
                        download.paused -> "等待网络… $amount"
                        // toInt truncates, so a ratio of 0.999 reads 99%, and 100% appears only at
                        // a full ratio.
                        ratio != null -> "正在下载 ${(ratio * 100).toInt()}% · $amount"
                        else -> "正在下载 · $amount"
                    },
                    style = type.caption, color = colors.muted, modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
        is FileDownload.Done -> Text(
            "已保存到 下载/KukeChat", style = type.caption, color = colors.ok, modifier = modifier,
        )
        is FileDownload.Failed -> Text(
            "上次下载失败，可以重新下载", style = type.caption, color = colors.warn, modifier = modifier,
        )
    }
}

/** 「打开 / 保存到下载 / (视频)播放」这组动作。 */
@Composable
fun FileDownloadRows(
  graph: AppGraph,
  groupId: Long,
  fileId: Long,
  name: String,
  size: Long,
  extension: String?,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // 进页面校一次落盘状态。
  LaunchedEffect(fileId) { FileDownloads.refresh(context, fileId) }
  // The click lambdas below capture this value, so a click acts on the state from the last
  // recomposition.
  val download = FileDownloads.states[fileId]

  FileDownloadStatus(
    fileId,
    size,
    Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 10.dp),
  )

  // 视频文件多一个「播放」：原生播放器承载。
  if (isVideoFile(name, extension)) {
    // The sheet is dismissed after the player is started.
    SheetRow("播放", {
      VideoPlayerActivity.open(context, groupId, fileId, name, size)
      onDismiss()
    }, KcIcons.play)
  }
  SheetRow(
    label = "打开",
    onClick = {
      val done = download as? FileDownload.Done
      if (done != null) {
        // The sheet closes only when a finished file is opened. Starting a download leaves the
        // sheet up, so the status row can show progress.
        FileDownloads.open(context, done, name)
        onDismiss()
      } else {
        // 没下载过：开始下载，完成后自动打开。
        FileDownloads.download(graph, context, groupId, fileId, name, size, true)
      }
    },
    icon = KcIcons.external,
    trailing = if (download is FileDownload.Running) "下完自动打开" else null,
  )
  // The trailing label follows the same state: "已保存" when done, "下载中" while running, and none
  // otherwise.
  SheetRow(
    label = "保存到下载",
    onClick = { FileDownloads.download(graph, context, groupId, fileId, name, size, false) },
    icon = KcIcons.download,
    trailing = when (download) {
      is FileDownload.Done -> "已保存"
      is FileDownload.Running -> "下载中"
      else -> null
    },
  )
}
