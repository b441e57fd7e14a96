/*
 * Shows a panel row of four summary counts taken from the shared bot square page state, so it
 * re-renders whenever that state's page changes.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// 广场概览数据条：机器人总数 / 在线 / 已接入群 / 累计安装。
@Suppress("FunctionName")
@Composable
internal fun BotsStatsItem(colors: KcColors, square: MutableState<BotSquarePage?>, type: KcType) {
  // While no page is loaded (null value), a default BotSquareStats() is shown in its place, so the
  // row still lays out all four cells.
  val stats = square.value?.stats ?: BotSquareStats()
  Row(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 12.dp, vertical = 4.dp)
      .clip(RoundedCornerShape(14.dp))
      .background(colors.panel)
      .padding(vertical = 12.dp),
  ) {
    // Each label/value pair becomes one Column with weight 1f, so the four cells always share the
    // row width equally.
    listOf("广场机器人" to stats.totalBots, "正在在线" to stats.onlineBots, "已接入群聊" to stats.installedGroups, "累计安装" to stats.totalInstalls)
      .forEach { (label, value) ->
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
          // The online count is tinted by matching the label text, so renaming that label in the
          // list above must be mirrored here.
          Text(countText(value), color = if (label == "正在在线") colors.ok else colors.text, style = type.title)
          Text(label, color = colors.muted, maxLines = 1, style = type.caption)
        }
      }
  }
}
