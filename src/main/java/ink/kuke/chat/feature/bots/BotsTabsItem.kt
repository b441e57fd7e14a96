/*
 * Draws a two-segment switch between the square and the user's own bots, reading and writing the
 * shared tab state. Tapping a segment assigns tab.value; the next recomposition compares each
 * segment against it to pick the highlighted one.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// 节段切换条：广场 / 我的数量（点击切换）。
@Suppress("FunctionName")
@Composable
internal fun BotsTabsItem(colors: KcColors, mine: MutableState<List<Bot>>, tab: MutableState<BotsTab>, type: KcType) {
  Row(
    Modifier
      .padding(horizontal = 12.dp, vertical = 8.dp)
      .fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .background(colors.active)
      .padding(3.dp),
  ) {
    // The Mine label embeds the current list size, for example three bots gives "我的 3", so it
    // updates whenever the mine state is replaced.
    listOf(BotsTab.Square to "广场", BotsTab.Mine to "我的 ${mine.value.size}").forEach { (t, label) ->
      val selected = tab.value == t
      // clickable comes after clip and background, so the touch area and ripple follow the rounded
      // segment shape and include the vertical padding.
      Box(
        Modifier
          .weight(1f)
          .clip(RoundedCornerShape(10.dp))
          .background(if (selected) colors.panel else Color.Transparent)
          .clickable { tab.value = t }
          .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
      ) {
        // Colour and weight both follow the selected flag, so exactly one segment appears
        // emphasised at a time.
        Text(
          text = label,
          color = if (selected) colors.text else colors.muted,
          fontWeight = if (selected) FontWeight.W700 else FontWeight.W500,
          style = type.secondary,
        )
      }
    }
  }
}
